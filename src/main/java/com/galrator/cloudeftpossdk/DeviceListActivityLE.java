package com.galrator.cloudeftpossdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import org.slf4j.LoggerFactory;

/**
 * Device list that scans for BLE PINpad devices.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceListActivityLE extends DeviceListActivity implements BluetoothAdapter.LeScanCallback {

    private BluetoothManager mBluetoothManager;

    /**
     * Initialize device specific features which needs to be initialized.
     */
    @Override
    protected void initialize() {
        // This sets the static logger shared with DeviceListActivity.
        log = LoggerFactory.getLogger(DeviceListActivityLE.class);

        String errorMsg = "Unable to initialize BluetoothManager.";

        // The manager is looked up once and reused on later calls.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                log.error(errorMsg);
                return;
            }
        }

        mBtAdapter = mBluetoothManager.getAdapter();
    }

    /**
     * Start Scanning for Bluetooth Devices
     */
    @Override
    void StartScanning() {
        //
        // Indicate scanning in the title
        //
        setSupportProgressBarIndeterminateVisibility(true);
        //
        // Stop any scan in progress
        //
        scanning = true;
        // Stopping first means repeated StartScanning calls, such as the delayed restart after a
        // scan finishes, do not leave two scans on this callback.
        mBtAdapter.stopLeScan(this);
        //
        // Request discover from BluetoothAdapter
        //
        mBtAdapter.startLeScan(this);
        Utils.BroadcastUpdate(IBluetoothComms.ACTION_SCANNING);
    }

    /**
     * Stop Scanning for Bluetooth Devices
     */
    @Override
    void StopScanning() {
        scanning = false;
        mBtAdapter.stopLeScan(this);
        // Broadcast after scanning is cleared, so the receiver does not schedule a restart.
        Utils.BroadcastUpdate(IBluetoothComms.ACTION_SCAN_FINISHED);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // This may be called many times for the same device; broadcastDevice drops known
        // addresses, so the shown RSSI is not refreshed from here.
        log.trace("onLeScan() - device= " + device + ", rssi= " + rssi);
        //
        // Called when an LE device is found; it is broadcast if it is a new PINpad
        //
        broadcastDevice(device, rssi);
    }
}
