/*
 * Holds the PINpad's authorised flag, address and serial number in static fields shared by the
 * whole process. setConnectionState fills them from a device, and saveConnectionState and
 * loadConnectionState copy them to and from a private properties file. The getters return address
 * and serial only while authorised is true, so an unauthorised state reads as no device.
 */
package com.galrator.cloudeftpossdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The saved pairing, kept in the app's files. Loading throws when nothing was saved.
 */
class BluetoothState {

    private static final String FILE_NAME = "bluetooth.state";

    private static boolean authorised;
    private static String address;
    private static String serialNumber;

    static void setConnectionState(boolean isAuthorised, microPayDevice device) {
        // A null device always leaves the state unauthorised, whatever isAuthorised says.
        authorised = isAuthorised && device != null;
        address = device != null ? device.getAddress() : null;
        serialNumber = device != null ? device.getSerialNumber() : null;
    }

    static void saveConnectionState(Context context) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("authorised", String.valueOf(authorised));
        // Address and serial are written only when authorised, because Properties rejects null
        // values.
        if (authorised) {
            properties.setProperty("address", address);
            properties.setProperty("serialNumber", serialNumber);
        }

        // MODE_PRIVATE replaces any earlier file.
        try (OutputStream output = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            properties.store(output, null);
        }
    }

    static void loadConnectionState(Context context) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = context.openFileInput(FILE_NAME)) {
            properties.load(input);
        }

        // A missing authorised key parses as false.
        authorised = Boolean.parseBoolean(properties.getProperty("authorised"));
        address = properties.getProperty("address");
        serialNumber = properties.getProperty("serialNumber");
    }

    /**
     * Null unless an authorised device was saved.
     */
    static String getSerialNumber() {
        return authorised ? serialNumber : null;
    }

    static String getAddress() {
        return authorised ? address : null;
    }

    /**
     * The saved PINpad from the default adapter, or null when none is saved.
     */
    static microPayDevice getDevice(boolean classic) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns null when the state is not authorised or the phone has no Bluetooth adapter.
        if (getAddress() == null || adapter == null) {
            return null;
        }
        return new microPayDevice(adapter.getRemoteDevice(getAddress()));
    }
}
