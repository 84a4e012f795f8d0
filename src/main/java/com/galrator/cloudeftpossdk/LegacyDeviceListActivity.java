/*
 * Provides the device list's scanning through classic Bluetooth discovery on the default adapter.
 * Start and stop set the shared scanning flag, start or cancel adapter discovery, and broadcast a
 * scanning or scan-finished action.
 */
package com.galrator.cloudeftpossdk;

import android.bluetooth.BluetoothAdapter;

import org.slf4j.LoggerFactory;

public class LegacyDeviceListActivity extends DeviceListActivity
{

    @Override
    void initialize()
    {
        log = LoggerFactory.getLogger(LegacyDeviceListActivity.class);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    void StartScanning()
    {
        setSupportProgressBarIndeterminateVisibility(true);

        scanning = true;
        // A discovery already in progress is cancelled first, so startDiscovery always begins a
        // fresh scan.
        if (mBtAdapter.isDiscovering())
            mBtAdapter.cancelDiscovery();
        mBtAdapter.startDiscovery();
        Utils.BroadcastUpdate(IBluetoothComms.ACTION_SCANNING);
    }

    @Override
    void StopScanning()
    {
        scanning = false;
        if (mBtAdapter.isDiscovering())
        {
            mBtAdapter.cancelDiscovery();
        }
        Utils.BroadcastUpdate(IBluetoothComms.ACTION_SCAN_FINISHED);
    }
}
