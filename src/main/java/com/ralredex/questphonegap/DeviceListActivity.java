package com.ralredex.questphonegap;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired printers and those that discovery finds. The tapped device's address goes back
 * to the caller in the "result" extra with RESULT_OK; leaving without a choice gives
 * RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    // The extra that carries the chosen address back to the plugin
    private static final String EXTRA_DEVICE_ADDRESS = "result";

    private BluetoothAdapter mBtAdapter;
    private TextView mStatusView;
    private ArrayAdapter<String> mDevicesArrayAdapter;
    // The address of each row, in the order of the rows
    private final List<String> mAddresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.printer_list);

        // Backing out without picking a device leaves RESULT_CANCELED
        setResult(Activity.RESULT_CANCELED);

        mStatusView = (TextView) findViewById(R.id.printer_status);

        mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView devicesListView = (ListView) findViewById(R.id.printer_devices);
        devicesListView.setAdapter(mDevicesArrayAdapter);
        devicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for devices found by discovery and for the end of discovery
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The paired devices are listed first
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }

        mStatusView.setText(R.string.printer_scanning);
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    /**
     * Adds a row for the device unless its address is already listed.
     */
    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        if (mAddresses.contains(address)) {
            return;
        }
        mAddresses.add(address);

        String name = device.getName();
        mDevicesArrayAdapter.add(name != null ? name + "\n" + address : address);
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Discovery is costly and the caller is about to connect
            mBtAdapter.cancelDiscovery();

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addDevice(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mStatusView.setText(R.string.printer_select);
            }
        }
    };
}
