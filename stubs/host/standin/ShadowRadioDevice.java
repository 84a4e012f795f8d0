package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stands in for the links the phone's radio opens to a remote device: a GATT connection
 * (ShadowRadioGatt, which plays the PINpad's side) and RFCOMM sockets (ShadowRadioSocket, which
 * reach the PINpad or the printer). Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class ShadowRadioDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ShadowRadioGatt radioGatt = Shadow.extract(gatt);
        radioGatt.connectToDevice();
        return gatt;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return ShadowRadioSocket.newSocket(realDevice, uuid);
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return ShadowRadioSocket.newSocket(realDevice, uuid);
    }
}
