/*
 * Wraps a BluetoothDevice and takes a serial number from its name, the text after the first
 * underscore.
 */
package com.galrator.cloudeftpossdk;

import android.bluetooth.BluetoothDevice;

class microPayDevice {

    private BluetoothDevice bluetoothDevice;
    String serialNumber;

    microPayDevice(BluetoothDevice device) {
        bluetoothDevice = device;
        String name = device.getName();
        if (name != null) {
            // A name such as "PP_12345" gives "12345". With no underscore, indexOf returns -1 and
            // the whole name is kept; a null name leaves serialNumber null.
            serialNumber = name.substring(name.indexOf("_") + 1);
        }
    }

    String getName() {
        return bluetoothDevice != null ? bluetoothDevice.getName() : null;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    String getAddress() {
        return bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
    }
}
