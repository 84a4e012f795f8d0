package com.galrator.cloudeftpossdk;

import android.bluetooth.BluetoothDevice;

/**
 * The IBluetoothComms provides the framework for implementing bluetooth communications.
 */
interface IBluetoothComms {
    /**
     * The Bluetooth device is in a disconnected state.
     */
    int STATE_DISCONNECTED = 0;
    /**
     * The Bluetooth device is in a scanning state.
     */
    int STATE_SCANNING = 1;
    /**
     * The Bluetooth device is in a connecting state.
     */
    int STATE_CONNECTING = 2;
    /**
     * The Bluetooth device is in a connected state.
     */
    int STATE_CONNECTED = 3;
    /**
     * Bluetooth action listeners and broadcaster intents
     **/
    String ACTION_CONNECTED = "com.galrator.micropay.bluetooth.ACTION_CONNECTED";
    /**
     * Each value must be distinct. DeviceListActivity's receiver switches on these strings, so two
     * equal values would give duplicate case labels and fail to compile.
     */
    String ACTION_CONNECTING = "com.galrator.micropay.bluetooth.ACTION_CONNECTING";
    String ACTION_CONNECTION_FAILED = "com.galrator.micropay.bluetooth.ACTION_CONNECTION_FAILED";
    /**
     * A separate action lets the device list clear its entries and show a Bluetooth reset hint
     * instead of the plain failure message.
     */
    String ACTION_CONNECTION_FAILED_133_ERROR = "com.galrator.micropay.bluetooth.ACTION_CONNECTION_FAILED_133_ERROR";
    String ACTION_DISCONNECTED = "com.galrator.micropay.bluetooth.ACTION_DISCONNECTED";
    String ACTION_SCANNING = "com.galrator.micropay.bluetooth.ACTION_SCANNING";
    String ACTION_SCAN_FINISHED = "com.galrator.micropay.bluetooth.ACTION_SCAN_FINISHED";
    String ACTION_DEVICE_FOUND = "com.galrator.micropay.bluetooth.ACTION_DEVICE_FOUND";
    String ACTION_DEVICE_SELECTED = "com.galrator.micropay.bluetooth.ACTION_DEVICE_SELECTED";
    String ACTION_PAIRED = "com.galrator.micropay.bluetooth.ACTION_PAIRED";
    String ACTION_GATT_SERVICES_DISCOVERED = "com.galrator.micropay.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    String ACTION_DATA_AVAILABLE = "com.galrator.micropay.bluetooth.ACTION_DATA_AVAILABLE";
    String ACTION_NOTIFICATION = "com.galrator.micropay.bluetooth.ACTION_NOTIFICATION";
    String ACTION_CHANGE_COMMS_TYPE = "com.galrator.micropay.bluetooth.ACTION_CHANGE_COMMS_TYPE";
    String EXTRA_DATA = "com.galrator.micropay.bluetooth.EXTRA_DATA";

    void StartScan(boolean leScan);

    void StopScan();

    boolean Connect(BluetoothDevice device);

    void Disconnect();

    void Send(byte[] bytes);

    void Close();
}
