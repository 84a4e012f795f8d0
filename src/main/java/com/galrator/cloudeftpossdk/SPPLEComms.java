/*
 * Connects the SDK's Bluetooth interface to a bound LE GATT service. The constructor gets the
 * adapter, listens for the service's connection broadcasts and for system adapter and ACL events,
 * then binds and starts SPPLEService. The service reference arrives later in onServiceConnected,
 * so it is null until then. Scans either open a device-list activity or run an LE scan whose
 * results pass through reportDevice's name filter. onReceive tracks a connection attempt in
 * Connecting and mDevice, and each ACTION_NOTIFICATION advances the service's notification setup.
 * Close undoes the binding and both registrations.
 */
package com.galrator.cloudeftpossdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is the broadcast receiver, the service connection and the LE scan callback, so
 * `this` is passed to registration, binding, startLeScan and stopLeScan; stopLeScan only stops a
 * scan started with that same callback.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class SPPLEComms extends BroadcastReceiver implements IBluetoothComms, ServiceConnection, BluetoothAdapter.LeScanCallback {
    private static final Logger log = LoggerFactory.getLogger(SPPLEComms.class);
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Set from the ACTION_CONNECTED extra and cleared on disconnect and Close; null means no
     * connection has completed.
     */
    private BluetoothDevice mDevice;
    private SPPLEService sppleService;
    /**
     * True from ACTION_CONNECTING until ACTION_CONNECTED, ACTION_DISCONNECTED or
     * ACTION_NOTIFICATION. A disconnect seen while it is true is treated as a failed attempt.
     */
    private boolean Connecting = false;
    private boolean AutoConnect;

    /**
     * Local broadcast messages for the intent filter
     */
    LocalBroadcastManager broadcastManager;
    ReceiverManager receiverManager;

    /**
     * Initialize the SPPLE service.
     *
     * @param context The context of the activity managing the service.
     */
    public SPPLEComms(Context context) {
        mContext = context;
        // Runs first so mBluetoothAdapter is set before any scan or connect; through setReady it
        // may also ask the user to turn Bluetooth on.
        initialize();

        broadcastManager = LocalBroadcastManager.getInstance(mContext);
        // Receives the states SPPLEService and reportDevice announce, listed in
        // SetupLocalIntentFilter.
        broadcastManager.registerReceiver(this, SetupLocalIntentFilter());
        receiverManager = ReceiverManager.init(mContext);
        receiverManager.registerReceiver(this, SetupIntentFilter());

        Intent gattServiceIntent = new Intent(mContext, SPPLEService.class);
        // Binding delivers the service object asynchronously to onServiceConnected; starting it as
        // well keeps it running apart from the binding, which is why Close both unbinds and stops
        // it.
        mContext.bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
        mContext.startService(gattServiceIntent);
    }

    /**
     * Initializes the Bluetooth services.
     * <p/>
     * For API level 18 and above, get a reference to BluetoothAdapter
     * through BluetoothManager.
     *
     * @return Return true if the initialization is successful.
     */
    private boolean initialize() {
        boolean succeeded = true;

// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
// BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                log.error("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter == null) {
            log.error("Unable to obtain a BluetoothAdapter.");
            succeeded = false;
        } else {
            setReady(mBluetoothAdapter);
        }

        return succeeded;
    }

    /**
     * Sets WedgeAPI.ready from the adapter, and asks the user to enable Bluetooth when it is off.
     * SPPService uses it too.
     */
    static void setReady(BluetoothAdapter adapter) {
        // When the adapter is off, the enable request is started from the application context,
        // which is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK.
        if (!adapter.isEnabled()) {
            WedgeAPI.ready = false;

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Context context = CloudEftposSDK.getAppContext();
            context.startActivity(enableBtIntent);
        } else {
            // A start-up reset turns the adapter off here; the later STATE_OFF broadcast reaches
            // enableAfterStartupReset, which turns it back on.
            if (WedgeAPI.resetBTonStartup) {
                WedgeAPI.ready = false;
                adapter.disable();
            } else {
                WedgeAPI.ready = true;
            }
        }
    }

    @Override
    public void Disconnect() {
        if (sppleService != null)
            sppleService.disconnect();
    }

    @Override
    public void StartScan(boolean autoConnect) {
        AutoConnect = autoConnect;

        // false opens a device-list screen for the user, with the class matching the ViewFactory's
        // activity type; true scans with this callback and reports hits through onLeScan.
        if (!autoConnect) {
            Intent intent;
            DeviceListActivity activity = ViewFactory.getDeviceListActivity();

            if (activity instanceof DeviceListActivityLE) {
                intent = new Intent(mContext, DeviceListActivityLE.class);
            } else {
                intent = new Intent(mContext, LegacyDeviceListActivity.class);
            }

            // REORDER_TO_FRONT brings an existing list screen forward instead of stacking another
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);

        } else {
            mBluetoothAdapter.startLeScan(this);
            Utils.BroadcastUpdate(IBluetoothComms.ACTION_SCANNING);
        }
    }

    @Override
    public void StopScan() {
        mBluetoothAdapter.stopLeScan(this);
        Utils.BroadcastUpdate(IBluetoothComms.ACTION_SCAN_FINISHED);
    }

    @Override
    public boolean Connect(BluetoothDevice device) {
        // Returns false when the adapter is off or the service is not yet bound.
        if (mBluetoothAdapter.isEnabled()) {

            if (mDevice != null) {
                // Switching to a different address closes the current GATT client first. The same
                // address keeps it, so SPPLEService.connect can reuse it.
                if (!device.getAddress().equals(mDevice.getAddress())) {
                    sppleService.close();
                    mDevice = null;
                }
            }
            if (sppleService != null) {
                // The LE scan is stopped before connecting.
                mBluetoothAdapter.stopLeScan(this);
                return sppleService.connect(device);
            }
        }

        return false;
    }

    @Override
    public void Send(byte[] data) {
        if (sppleService != null)
            sppleService.AddToSendQueue(data);
    }

    @Override
    public void Close() {
        if (sppleService != null) {
            sppleService.disconnect();
            sppleService.close();
        }

        mDevice = null;

        // Runs after the GATT client is released. Once unbound, stopped and unregistered, this
        // instance receives no more events.
        mContext.unbindService(this);
        mContext.stopService(new Intent(mContext, SPPLEService.class));
        broadcastManager.unregisterReceiver(this);
        receiverManager.unregisterReceiver(this);
    }

    /**
     * Create the local intent filter used to register the receiver
     *
     * @return the filter for the local Bluetooth actions
     */
    private static IntentFilter SetupLocalIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IBluetoothComms.ACTION_DISCONNECTED);
        intentFilter.addAction(IBluetoothComms.ACTION_CONNECTED);
        intentFilter.addAction(IBluetoothComms.ACTION_CONNECTING);
        intentFilter.addAction(IBluetoothComms.ACTION_DEVICE_FOUND);
        intentFilter.addAction(IBluetoothComms.ACTION_NOTIFICATION);

        return intentFilter;
    }

    private static IntentFilter SetupIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        return intentFilter;
    }

    /**
     * The cast relies on SPPLEService.onBind returning its LocalBinder. If initialize fails, the
     * reference is kept, but its connect then returns false because it has no adapter.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        sppleService = ((SPPLEService.LocalBinder) service).getService();
        if (!sppleService.initialize()) {
            log.error("Unable to initialize Bluetooth");
        } else {
            log.debug("onServiceConnected");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the reference turns Send, Disconnect and Connect into no-ops until the service
        // binds again.
        broadcastManager.unregisterReceiver(this);
        sppleService = null;
        log.debug("onServiceDisconnected service");
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        log.trace("onLeScan() - device= " + device + ", rssi= " + rssi);
        // The scan record is ignored; only the name and RSSI are used.
        reportDevice(device, rssi);
    }

    /**
     * Reports a PINpad heard by a scan as ACTION_DEVICE_FOUND. SPPService reports the devices
     * classic discovery finds through it too.
     */
    static void reportDevice(BluetoothDevice device, int rssi) {
        String deviceName = device.getName();
        // Devices whose name is null are skipped. Matching ignores case: "MicroPay 1234" becomes
        // "micropay 1234" and passes, but "MT330-00000000" is rejected.
        if (deviceName != null) {
            deviceName = deviceName.toLowerCase();
            if ((deviceName.contains("micropay") || deviceName.toLowerCase().contains("mt330")) && !deviceName.contains("00000000")) {
                Bundle mBundle = new Bundle();

                mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                // RSSI is narrowed to short to match the EXTRA_RSSI type.
                mBundle.putShort(BluetoothDevice.EXTRA_RSSI, (short) rssi);
                Utils.BroadcastUpdate(IBluetoothComms.ACTION_DEVICE_FOUND, mBundle);
            }
        }
    }

    /**
     * Ends the Bluetooth reset begun at start-up: the adapter that went off is enabled again.
     * SPPService uses it too.
     */
    static void enableAfterStartupReset(Intent intent, BluetoothAdapter adapter) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt returns 0 when EXTRA_STATE is missing, so only an explicit STATE_OFF matches.
            int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
            if (state == BluetoothAdapter.STATE_OFF) {
                if (WedgeAPI.resetBTonStartup) {
                    // The flag is cleared before enable() so later off states do not turn the
                    // adapter back on again.
                    WedgeAPI.resetBTonStartup = false;
                    adapter.enable();
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                enableAfterStartupReset(intent, mBluetoothAdapter);
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                Utils.BroadcastUpdate(IBluetoothComms.ACTION_SCAN_FINISHED);
                break;
            case IBluetoothComms.ACTION_CONNECTING:
                Connecting = true;
                break;
            case IBluetoothComms.ACTION_CONNECTED:
                Connecting = false;
                mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                break;
            // A disconnect while Connecting means the attempt failed. Closing the client clears
            // the service's stored address, so the next connect builds a new client.
            case IBluetoothComms.ACTION_DISCONNECTED:
                //we enter here even if we can't connect to the device
                if (Connecting)
                    sppleService.close();

                Connecting = false;
                mDevice = null;
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                log.debug("ACTION_ACL_DISCONNECTED");
                // An ACL drop before any connection completes ends the pending attempt. The same
                // device is then retried, unless the LE device list is open for the user to
                // choose.
                if (mDevice == null) {
                    if (Connecting) {
                        Disconnect();
                        if (!DeviceListActivityLE.IsRunning()) {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            Connect(device);
                        }
                    }
                }
                break;
            // SPPLEService sends this after service discovery and after each descriptor write.
            // Each call enables one more characteristic from its notification list, and when the
            // list is used up the service sends ACTION_CONNECTED. Clearing Connecting stops a
            // later disconnect from being treated as a failed attempt.
            case IBluetoothComms.ACTION_NOTIFICATION:
                Connecting = false;
                Utils.Sleep(1);
                if (sppleService != null)
                    sppleService.enableSerialNotifications();
                break;
        }
    }
}
