package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for a GATT connection from the phone to the PINpad (RadioPinpad), the PINpad's side
 * included: it connects, serves the serial service on discovery, takes the notification set-up and
 * the writes to serial TX, and notifies serial RX with the PINpad's answers. Every callback is
 * posted to the main looper, as a phone delivers them later than the call that caused them; none
 * comes after close(). A device that is not the PINpad fails to connect with status 133.
 * Registered in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class ShadowRadioGatt extends ShadowBluetoothGatt {
    private static final int GATT_ERROR = 133;

    @RealObject
    private BluetoothGatt realGatt;

    private boolean connected;
    private boolean closed;
    private final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * Characteristics whose notifications the phone listens to, and those the PINpad was told to
     * notify (through their configuration descriptor). The PINpad's answers need both.
     */
    private final Set<UUID> listening = new HashSet<>();
    private final Set<UUID> notifying = new HashSet<>();
    /**
     * The message being written to serial TX, and how many writes were made, so the PINpad can
     * tell when the SDK has stopped writing.
     */
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private int writes;

    /**
     * The connection attempt made by BluetoothDevice.connectGatt.
     */
    void connectToDevice() {
        ShadowRadioAdapter.post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                if (RadioPinpad.ADDRESS.equals(realGatt.getDevice().getAddress())
                        && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    connected = true;
                    getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_CONNECTED);
                } else {
                    getGattCallback().onConnectionStateChange(realGatt, GATT_ERROR,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, 0);
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (closed) {
            return false;
        }
        connectToDevice();
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        ShadowRadioAdapter.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, 0);
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        connected = false;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!connected) {
            return false;
        }
        ShadowRadioAdapter.post(new Runnable() {
            @Override
            public void run() {
                if (connected && !closed) {
                    services.clear();
                    services.add(RadioPinpad.newSerialService());
                    getGattCallback().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS);
                }
            }
        }, 0);
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (enable) {
            listening.add(characteristic.getUuid());
        } else {
            listening.remove(characteristic.getUuid());
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (!connected) {
            return false;
        }
        if (RadioPinpad.CCCD_UUID.equals(descriptor.getUuid())) {
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                notifying.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
        }
        ShadowRadioAdapter.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
                }
            }
        }, 0);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!connected) {
            return false;
        }
        if (RadioPinpad.SERIAL_TX_UUID.equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            message.write(value, 0, value.length);
        }
        writes++;
        ShadowRadioAdapter.post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                int before = writes;
                getGattCallback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                // A write made from this completion continues the message; none means it has ended.
                if (writes == before && message.size() > 0) {
                    byte[] answer = RadioPinpad.receive(message.toByteArray());
                    message.reset();
                    notifyRx(answer);
                }
            }
        }, 0);
        return true;
    }

    private void notifyRx(final byte[] value) {
        ShadowRadioAdapter.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattService service = getService(RadioPinpad.SERIAL_SERVICE_UUID);
                if (connected && !closed && service != null
                        && listening.contains(RadioPinpad.SERIAL_RX_UUID)
                        && notifying.contains(RadioPinpad.SERIAL_RX_UUID)) {
                    BluetoothGattCharacteristic rx = service.getCharacteristic(RadioPinpad.SERIAL_RX_UUID);
                    rx.setValue(value);
                    getGattCallback().onCharacteristicChanged(realGatt, rx, value);
                }
            }
        }, 0);
    }
}
