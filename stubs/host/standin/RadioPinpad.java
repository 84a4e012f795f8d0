package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Stands in for the PINpad near the phone, as its radio is heard: a device named
 * {@code MicroPay_<serial>} that answers LE scans and classic discovery (ShadowRadioAdapter),
 * serves the serial service over GATT (ShadowRadioGatt) and the serial port profile over RFCOMM
 * (ShadowRadioSocket). Its serial number and address are made up for these runs.
 * <p>
 * The rule it answers by: every message the SDK sends it is kept, and answered with one ACK byte
 * (0x06). Over RFCOMM a message is one write to the socket; over LE it is the run of 20-byte writes
 * that the SDK makes one after the other (each from the completion of the one before), and the ACK
 * comes back as a notification of the serial RX characteristic.
 */
public final class RadioPinpad {
    public static final String SERIAL = "40712358";
    public static final String NAME = "MicroPay_" + SERIAL;
    /**
     * A locally administered address, so it belongs to no vendor.
     */
    public static final String ADDRESS = "0A:5C:41:00:71:23";
    static final int RSSI = -58;

    static final byte ACK = 0x06;

    /**
     * The serial service and characteristics the SDK looks for, read from its own ServicesLE and
     * Characteristic, so the stand-in serves whatever values the SDK names.
     */
    static final UUID SERIAL_SERVICE_UUID = sdkUuid("ServicesLE", "SERIAL_SERVICE_UUID");
    static final UUID SERIAL_TX_UUID = sdkUuid("Characteristic", "SERIAL_TX_UUID");
    static final UUID SERIAL_TX_LEN_UUID = sdkUuid("Characteristic", "SERIAL_TX_LEN_UUID");
    static final UUID SERIAL_RX_UUID = sdkUuid("Characteristic", "SERIAL_RX_UUID");
    static final UUID SERIAL_RX_LEN_UUID = sdkUuid("Characteristic", "SERIAL_RX_LEN_UUID");
    /**
     * The client characteristic configuration descriptor, through which notifications are turned on.
     */
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private RadioPinpad() {
    }

    /**
     * Every byte the SDK has sent the PINpad since the app booted, in order.
     */
    public static synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * Keeps a message from the SDK and gives the PINpad's answer to it.
     */
    static synchronized byte[] receive(byte[] message) {
        received.write(message, 0, message.length);
        return new byte[]{ACK};
    }

    /**
     * Called when a new app boots.
     */
    static synchronized void reset() {
        received.reset();
    }

    /**
     * A new copy of the serial service, as one GATT client discovers it: TX written by the phone,
     * TX length, RX and RX length notified by the PINpad, each with its configuration descriptor.
     */
    static BluetoothGattService newSerialService() {
        BluetoothGattService service = new BluetoothGattService(SERIAL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(newCharacteristic(SERIAL_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        int notified = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        service.addCharacteristic(newCharacteristic(SERIAL_TX_LEN_UUID, notified,
                BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(newCharacteristic(SERIAL_RX_UUID, notified,
                BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(newCharacteristic(SERIAL_RX_LEN_UUID, notified,
                BluetoothGattCharacteristic.PERMISSION_READ));
        return service;
    }

    private static BluetoothGattCharacteristic newCharacteristic(UUID uuid, int properties, int permissions) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static UUID sdkUuid(String className, String field) {
        try {
            Class<?> type = Class.forName("com.galrator.cloudeftpossdk." + className, true,
                    RadioPinpad.class.getClassLoader());
            return ReflectionHelpers.getStaticField(type, field);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
