package com.galrator.cloudeftpossdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.internal.view.SupportMenuItem;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrator.cloudeftpossdk.messages.PairingCompleted;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This Activity lists the PINpads detected while scanning. When a device
 * is chosen by the user, the address of the device is set in the result
 * Intent and pairing with the PINpad is started.
 */
abstract class DeviceListActivity extends BaseActionBarActivity {

    /**
     * Static and assigned by the subclass in initialize().
     */
    protected static Logger log;
    // Member fields
    BluetoothAdapter mBtAdapter;
    DeviceAdapter deviceAdapter;
    /**
     * The adapter holds this same list instance, so changes to it followed by
     * notifyDataSetChanged() show up in the ListView.
     */
    List<BluetoothDevice> deviceList;
    // map of device addresses to rssi values
    Map<String, Integer> devRssiValues;
    /**
     * scanning means a scan is wanted. restartingScan means a delayed restart is pending.
     * wasScanning carries the scanning state across onPause/onResume.
     */
    boolean scanning = false;
    boolean restartingScan = false;
    boolean wasScanning = false;
    boolean connected = false;
    boolean connecting = false;
    private WedgeAPI wedgeAPI;
    /**
     * The on-click listener for all devices in the ListViews
     */
    AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        // position indexes deviceList directly because the adapter shows that same list.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
            StopScanning();

            // Any current pairing is dropped before the newly chosen PINpad is announced.
            WedgeAPI.GetWedgeAPI().UnPairPINpad();
            //
            // Create the result Intent and include the MAC address.
            //
            Bundle b = new Bundle();
            b.putString(BluetoothDevice.EXTRA_DEVICE, deviceList.get(position).getAddress());
            //
            // Set result.
            //
            Intent result = new Intent();
            result.putExtras(b);
            setResult(Activity.RESULT_OK, result);
            // Set so that a later connection failure shows an error, and so that onResume can
            // close the screen once pairing completes.
            connecting = true;
            Utils.BroadcastUpdate(IBluetoothComms.ACTION_DEVICE_SELECTED, deviceList.get(position));
            Utils.showProcessingMessage(DeviceListActivity.this
                    ,"Pairing", "Pairing with PINpad.");
        }
    };
    /**
     * The BroadcastReceiver that listens for discovered devices and
     * connection and scanning state changes.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            switch (action) {
                case IBluetoothComms.ACTION_DEVICE_FOUND:
                    //
                    // Get the BluetoothDevice object and
                    // the RSSI value for the device.
                    //
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The default of 0 is kept when the extra is absent; getView leaves the Rssi
                    // label blank for 0.
                    short rssi = 0;
                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, rssi);
                    addDevice(device, rssi);

                    break;

                case IBluetoothComms.ACTION_SCANNING:
                    restartingScan = false;
                    break;

                // StopScanning clears scanning before it broadcasts this action, so a deliberate
                // stop is not restarted; only a scan that ended by itself is.
                case IBluetoothComms.ACTION_SCAN_FINISHED:
                    //
                    // Restart scanning after a second; a second scan finished
                    // while a restart is pending is ignored.
                    //
                    if (scanning) {
                        if (!restartingScan) {
                            restartingScan = true;
                            // The Handler is tied to the looper of the thread running onReceive,
                            // which is the main thread for LocalBroadcastManager receivers. A scan
                            // stopped meanwhile (pause, connect, close) is not restarted here.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (scanning) {
                                        StartScanning();
                                    }
                                }
                            }, 1000);
                        } else {
                            log.debug("Duplicate Scan Finished, ignoring");
                        }
                    }
                    break;

                case IBluetoothComms.ACTION_CONNECTING:
                    scanning = false;
                    restartingScan = false;
                    break;

                case IBluetoothComms.ACTION_CONNECTED:
                    scanning = false;
                    connected = true;
                    connecting = false;
                    restartingScan = false;
                    break;

                case IBluetoothComms.ACTION_PAIRED:
                    scanning = false;
                    // Close() reports pairing completion to the caller and finishes this screen.
                    Close();
                    break;

                case IBluetoothComms.ACTION_CONNECTION_FAILED:
                    scanning = false;
                    // The error is shown only if a device had been chosen or connected; in every
                    // case scanning resumes.
                    if (connecting || connected) {
                        Utils.closeDialogs();
                        Utils.showMessage(DeviceListActivity.this, "Connection Failed", "Error connecting to PINpad.");
                    }

                    connecting = false;
                    connected = false;
                    StartScanning();
                    break;

                case IBluetoothComms.ACTION_CONNECTION_FAILED_133_ERROR:
                    scanning = false;
                    Utils.closeDialogs();
                    Utils.showMessage(DeviceListActivity.this
                            , "Bluetooth Failure"
                            , "Rescanning PINpads, please try again. \n\n If the problem persists please turn Bluetooth off and on again.");
                    connecting = false;
                    connected = false;

                    // Stale entries are dropped so the rescan rebuilds the list from scratch.
                    deviceList.clear();
                    deviceAdapter.notifyDataSetChanged();

                    StartScanning();
                    break;

                case IBluetoothComms.ACTION_DISCONNECTED:
                    scanning = false;
                    // A disconnect matters only after a connection; otherwise it is ignored apart
                    // from clearing scanning.
                    if (connected) {
                        Utils.closeDialogs();
                        connected = false;
                        StartScanning();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Keep screen on
        //
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //
        // Setup the window
        //
        setContentView(R.layout.device_list);
        // Backing out without picking a device leaves RESULT_CANCELED; a device click replaces it
        // with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        //
        // Initialize array adapters.
        //
        deviceList = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(this, deviceList);
        devRssiValues = new HashMap<>();

        // Find and set up the ListView for found devices
        ListView newDevicesListView = (ListView) findViewById(android.R.id.list);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        wedgeAPI = WedgeAPI.GetWedgeAPI();

        //
        // Register for device found, connection and scanning broadcasts
        //
        IntentFilter localFilter = new IntentFilter(IBluetoothComms.ACTION_DEVICE_FOUND);

        localFilter.addAction(IBluetoothComms.ACTION_CONNECTED);
        localFilter.addAction(IBluetoothComms.ACTION_CONNECTING);
        localFilter.addAction(IBluetoothComms.ACTION_PAIRED);
        localFilter.addAction(IBluetoothComms.ACTION_SCANNING);
        localFilter.addAction(IBluetoothComms.ACTION_SCAN_FINISHED);
        localFilter.addAction(IBluetoothComms.ACTION_CONNECTION_FAILED);
        localFilter.addAction(IBluetoothComms.ACTION_CONNECTION_FAILED_133_ERROR);
        localFilter.addAction(IBluetoothComms.ACTION_DISCONNECTED);

        // The receiver is registered before StartScanning, so the first device-found broadcasts
        // are not missed.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Register the receiver
        localBroadcastManager.registerReceiver(mReceiver, localFilter);

        initialize();

        StartScanning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Matches the registration made in onCreate.
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved so that onResume restarts scanning only if a scan was running when paused.
        wasScanning = scanning;
        if (scanning) {
            StopScanning();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairing may have finished while this screen was paused, so it closes straight away.
        if ((connecting || connected) && WedgeAPI.GetWedgeAPI().status.paired) {
            Close();
        }

        if (wasScanning) {
            StartScanning();
        }
    }

    void Close() {
        // The callback is cleared after it runs, so Close() reached both from ACTION_PAIRED and
        // from onResume reports completion only once.
        if (wedgeAPI.mOnPairingCompleted != null) {
            wedgeAPI.mOnPairingCompleted.OnComplete(new PairingCompleted());
            wedgeAPI.mOnPairingCompleted = null;
        }
        StopScanning();
        Utils.closeDialogs();
        finish();
    }

    /**
     * Broadcasts a PINpad device if it is not already in list of devices.
     */
    void broadcastDevice(BluetoothDevice device, int rssi) {
        //
        // Only the address is compared against the current deviceList data set
        //
        for (BluetoothDevice listDev : deviceList) {
            // Devices are identified only by address, so a known device is not broadcast again.
            if (listDev.getAddress().equals(device.getAddress())) {
                //
                // Already in our list, so we can just return
                //
                return;
            }
        }

        String deviceName = device.getName();
        // Devices with no name are never broadcast.
        if (deviceName != null) {
            // Lowercased so matching ignores case; for example, "MicroPay_123" matches "micropay".
            deviceName = deviceName.toLowerCase();

            if (deviceName.contains("micropay") || deviceName.toLowerCase().contains("mt330")) {
                if (!deviceName.contains("00000000")) {
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                    mBundle.putShort(BluetoothDevice.EXTRA_RSSI, (short) rssi);
                    // Sent as ACTION_DEVICE_FOUND, which the receiver above turns into
                    // addDevice().
                    Utils.BroadcastUpdate(IBluetoothComms.ACTION_DEVICE_FOUND, mBundle);
                }
            }
        }
    }

    /**
     * Adds a device to our list of devices and rssi values
     *
     * @param device device to be added
     * @param rssi   the rssi level corresponding to this devices
     */
    void addDevice(BluetoothDevice device, int rssi) {
        //
        // Check if we already have the device,
        // if we do we don't add just update the rssi value
        //
        boolean deviceFound = false;
        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        //
        // update the rssi value
        //
        devRssiValues.put(device.getAddress(), rssi);
        //
        // if we have a new device, let's add it and update the ListView
        //
        if (!deviceFound) {
            deviceList.add(device);
            // A known device only has its value updated, without a notify, so the new RSSI shows
            // on the next redraw.
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private void pairDevice(BluetoothDevice device) {
        try {
            log.debug("pairDevice()", "Start Pairing...");
            Method m = device.getClass()
                    .getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            log.debug("pairDevice()", "Pairing finished.");
        } catch (Exception e) {
            log.debug("pairDevice()", e.getMessage());
        }
    }

    /**
     * Initialize device specific features which needs to be initialized.
     */
    abstract void initialize();

    /**
     * Start Scanning for Bluetooth Devices
     */
    abstract void StartScanning();

    /**
     * Stop Scanning for Bluetooth Devices
     */
    abstract void StopScanning();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final SupportMenuItem item = (SupportMenuItem) menu.findItem(R.id.actionProgress);
        item.setVisible(true);

        ProgressBar progressBar = (ProgressBar) item.getActionView();
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(
                android.R.color.darker_gray),
                PorterDuff.Mode.SRC_IN);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Bluetooth devices list adapter
     */
    class DeviceAdapter extends BaseAdapter {

        LayoutInflater inflater;
        Context context;
        List<BluetoothDevice> devices;

        public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the list position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.device_item, null);
            }

            BluetoothDevice device = devices.get(position);

            if (vg != null) {
                TextView address = (TextView) vg.findViewById(R.id.address);
                TextView rssi = (TextView) vg.findViewById(R.id.rssi);
                TextView name = (TextView) vg.findViewById(R.id.name);
                TextView serial = (TextView) vg.findViewById(R.id.serial);

                // Unboxing is safe because addDevice stores a value for every address it adds.
                int rssiVal = devRssiValues.get(device.getAddress());
                if (rssiVal != 0) {
                    rssi.setText("Rssi = " + String.valueOf(rssiVal));
                } else {
                    rssi.setText("");
                }
                String deviceName = device.getName();
                // A reused row is cleared of the name and serial of the device it showed before.
                name.setText("");
                serial.setText("");
                if (deviceName != null) {
                    //
                    // The serial number follows the first underscore of the device name
                    //
                    if (deviceName.contains("_")) {
                        // For example, "MicroPay_12345" gives serial "12345" and shown name
                        // "MT330". Names without an underscore leave the name and serial views
                        // blank.
                        String serialNumber = deviceName.substring(deviceName.indexOf("_") + 1);
                        serial.setText(serialNumber);
                        deviceName = deviceName.substring(0, deviceName.indexOf("_"));

                        if (deviceName.toLowerCase().equals("micropay")) {
                            deviceName = "MT330";
                        }
                        name.setText(deviceName);
                    }
                }
                address.setText(device.getAddress());
            }
            return vg;
        }
    }
}
