package com.galrator.cloudeftpossdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SPPLEService extends Service {
    private static final Logger log = LoggerFactory.getLogger(SPPLEService.class);

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * True while a queued message is being written out. AddToSendQueue only starts SendNext when
     * it is false.
     */
    private boolean sending = false;
    /**
     * Holds the unsent bytes of the current message. mDataSize is the size of the chunk last
     * written, which is removed once its write completes.
     */
    private byte[] mOutputBuffer;
    private int mDataSize;
    /**
     * Each characteristic write carries at most 20 bytes, the LE attribute payload without a
     * negotiated MTU. For example, a 45-byte message goes out as 20, 20 and 5.
     */
    private final static int PACKET_LENGTH = 20;
    /**
     * Position in MicroPayCharacteristics.mNotificationUUIDs of the next notification to enable.
     * connect() resets it to 0.
     */
    private int mIndex = 0;
    private Queue<byte[]> mQueue = new LinkedList<byte[]>();
    private boolean servicesDiscovered = false;
    /**
     * Created with the thread that builds the service, so the discovery timeout runs on that
     * thread's looper.
     */
    private Handler mHandler = new Handler();

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            log.debug("onConnectionStateChange status:" + status + " state:" + newState);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The address is kept so connect() can reconnect through the same GATT client.
                    // mBluetoothGatt is only taken from the callback if connect() did not already
                    // set it.
                    mBluetoothDeviceAddress = gatt.getDevice().getAddress();
                    Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTING, gatt.getDevice());
                    log.info("Connected to GATT server.");
                    if (mBluetoothGatt == null)
                        mBluetoothGatt = gatt;
                    // Attempts to discover services after successful connection.
                    log.info("Attempting to start service discovery");
                    // The flag is reset before the timeout is posted so that a result from an
                    // earlier connection cannot satisfy it. If discovery has not succeeded within
                    // 4000 ms, the link is closed and reported as failed.
                    servicesDiscovered = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!servicesDiscovered)
                                connectionError();
                        }
                    }, 4000);
                    if (!mBluetoothGatt.discoverServices())
                        connectionError();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    log.info("Disconnected from GATT server.");
                    Utils.BroadcastUpdate(IBluetoothComms.ACTION_DISCONNECTED);
                    close();
                }
            } else {
                // Any non-success status ends the attempt. Listeners get DISCONNECTED, the GATT
                // client is closed, and then a failure action is sent, with status 133 reported
                // under its own action.
                Utils.BroadcastUpdate(IBluetoothComms.ACTION_DISCONNECTED);
                close();
                if (status == 133)
                    Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTION_FAILED_133_ERROR);
                else {
                    Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTION_FAILED);
                    close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Success starts the notification chain. SPPLEComms answers ACTION_NOTIFICATION by
                // calling enableSerialNotifications.
                servicesDiscovered = true;
                Utils.BroadcastUpdate(IBluetoothComms.ACTION_NOTIFICATION);
            } else {
                servicesDiscovered = false;
                Utils.BroadcastUpdate(IBluetoothComms.ACTION_DISCONNECTED);
                log.warn("onServicesDiscovered received: " + status);
            }

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            log.trace("onRssiRead rssi value is " + rssi);
            Bundle mBundle = new Bundle();

            mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
            mBundle.putShort(BluetoothDevice.EXTRA_RSSI, (short) rssi);
            Utils.BroadcastUpdate(IBluetoothComms.ACTION_DATA_AVAILABLE, mBundle);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.trace("onCharacteristicRead " + Characteristic.lookup(characteristic.getUuid()) + " " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            log.trace("onCharacteristicChanged " + Characteristic.lookup(characteristic.getUuid()));
            // The TX and RX length characteristics are only logged. The RX data characteristic
            // below is forwarded whole.
            if (Characteristic.SERIAL_TX_LEN_UUID.equals(characteristic.getUuid())) {
                byte[] array = characteristic.getValue();
                if (array != null) {
                    log.trace(Characteristic.lookup(characteristic.getUuid()) + " " + array[0]);
                }
            }

            if (Characteristic.SERIAL_RX_LEN_UUID.equals(characteristic.getUuid())) {
                byte[] array = characteristic.getValue();
                if (array != null) {
                    log.trace(Characteristic.lookup(characteristic.getUuid()) + " " + array[0]);
                }
            }

            if (Characteristic.SERIAL_RX_UUID.equals(characteristic.getUuid())) {
                byte[] array = characteristic.getValue();
                Utils.BroadcastUpdate(IBluetoothComms.ACTION_DATA_AVAILABLE, array);
                log.trace(Characteristic.lookup(characteristic.getUuid()) + " " + array.length);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.trace("onCharacteristicWrite() - " + Characteristic.lookup(characteristic.getUuid()) + ", status= " + status);

            // The completion of a TX write drives sending: the acknowledged chunk is dropped and
            // the next one written. Writes to other characteristics do not advance the queue.
            if (Characteristic.SERIAL_TX_UUID.equals(characteristic.getUuid())) {
                UpdateTransmitBuffer();
                Send();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each descriptor write completion, whatever its status, triggers the next step of the
            // notification chain.
            Utils.BroadcastUpdate(IBluetoothComms.ACTION_NOTIFICATION);
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /**
     * Clearing sending lets the next AddToSendQueue start SendNext again.
     */
    private void connectionError() {
        close();
        sending = false;
        Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTION_FAILED);
    }

    /**
     * Drops the mDataSize bytes just acknowledged. For example, 45 bytes with mDataSize 20 leave
     * 25, and 5 bytes with mDataSize 5 leave null.
     */
    private void UpdateTransmitBuffer() {
        if ((mOutputBuffer != null) && (mDataSize < mOutputBuffer.length)) {
            mOutputBuffer = Arrays.copyOfRange(mOutputBuffer, mDataSize, mOutputBuffer.length);
        } else {

            mOutputBuffer = null;
        }
    }

    /**
     * Returns false when there is no GATT client or the service or characteristic is absent. The
     * write outcome itself arrives later in onCharacteristicWrite.
     */
    private boolean writeCharacteristic(byte[] value, UUID service, UUID characteristic) {
        if (mBluetoothGatt != null) {
            BluetoothGattService customService = mBluetoothGatt.getService(service);
            BluetoothGattCharacteristic mCharacteristic = customService == null ? null : customService.getCharacteristic(characteristic);
            if (mCharacteristic != null) {
                mCharacteristic.setValue(value);
                return mBluetoothGatt.writeCharacteristic(mCharacteristic);
            }
        }
        return false;
    }

    /**
     * Performs one step of the chain: it enables one notification and returns, and the next call
     * comes after that descriptor write completes. Once all are enabled it announces
     * ACTION_CONNECTED. A missing serial service fails the connection.
     */
    void enableSerialNotifications() {
        if (mBluetoothGatt != null) {
            BluetoothGattService mSerialService = mBluetoothGatt.getService(ServicesLE.SERIAL_SERVICE_UUID);
            if (mSerialService == null) {
                log.error("Serial service not found!");
                connectionError();
            } else {

                if (mIndex < MicroPayCharacteristics.mNotificationUUIDs.length) {
                    log.debug("enableSerialNotifications= " + MicroPayCharacteristics.mNotificationUUIDs[mIndex]);
                    EnableNotification(mSerialService, MicroPayCharacteristics.mNotificationUUIDs[mIndex++]);
                } else {
                    // services have been setup, let everyone else know
                    Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTED, mBluetoothGatt.getDevice());
                }
            }
        }
    }

    private void EnableNotification(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(uuid);
        setCharacteristicNotification(mCharacteristic, true);
    }

    /**
     * Null or empty data is ignored. Messages are sent in arrival order, and a new one waits until
     * the current one has been fully written.
     */
    void AddToSendQueue(byte[] data) {
        if (data == null || data.length == 0)
            return;

        mQueue.add(data);

        if (!sending)
            SendNext();
    }

    /**
     * A partly sent buffer is kept. The next message is taken only when the current one is empty,
     * and sending clears when the queue is empty.
     */
    private void SendNext() {
        if ((mOutputBuffer == null) || (mOutputBuffer.length == 0))
            mOutputBuffer = mQueue.poll();

        if (mOutputBuffer != null) {
            sending = true;
            Send();
        } else
            sending = false;
    }

    /**
     * Writes only the first chunk of up to 20 bytes. The rest follows chunk by chunk from
     * onCharacteristicWrite. An empty buffer moves straight on to the next message. A chunk that
     * cannot be written clears sending and stays in the buffer, so the next AddToSendQueue writes
     * it again.
     */
    private void Send() {
        if ((mOutputBuffer != null) && (mOutputBuffer.length > 0)) {
            mDataSize = mOutputBuffer.length < PACKET_LENGTH ? mOutputBuffer.length : PACKET_LENGTH;
            int mLengthRemaining = mOutputBuffer.length - mDataSize;
            byte[] sendData = Arrays.copyOfRange(mOutputBuffer, 0, mDataSize);
            log.trace("Sending: " + mDataSize + " remaining: " + mLengthRemaining + " buffer: " + mOutputBuffer.length);
            if (!writeCharacteristic(sendData, ServicesLE.SERIAL_SERVICE_UUID, Characteristic.SERIAL_TX_UUID)) {
                log.error("Failed writing characteristic!");
                sending = false;
            }
        } else {
            sending = false;
            SendNext();
        }
    }

    public class LocalBinder extends Binder {
        public SPPLEService getService() {
            return SPPLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  Here close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    boolean initialize() {
        boolean succeeded = true;

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                log.error("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            log.error("Unable to obtain a BluetoothAdapter.");
            succeeded = false;
        }

        return succeeded;
    }

    void connectDevice(BluetoothDevice device) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();

            if ((mBluetoothDeviceAddress != null) && (device.getAddress().equals(mBluetoothDeviceAddress))) {
                //Try to connect to existing gatt, by calling mBluetoothGatt.connect().
                log.debug("Timeout - trying to use an existing mBluetoothGatt for connection.");
                if (mBluetoothGatt.connect()) {
                    Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTING, device);
                }
            } else
                close();
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param device The device being connected to
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    boolean connect(BluetoothDevice device) {
        boolean result = false;

        if (mBluetoothAdapter == null) {
            log.warn("BluetoothAdapter not initialized or unspecified address.");
        } else if (device == null) {
            log.warn("device not specified");
        } else {
            // Every new connection starts the notification chain from the first UUID.
            mIndex = 0;
            try {
                // Previously connected device.  Try to reconnect.
                if ((mBluetoothDeviceAddress != null) && (device.getAddress().equals(mBluetoothDeviceAddress))
                        && (mBluetoothGatt != null)) {
                    log.debug("Trying to use an existing mBluetoothGatt for connection.");
                    // Reuse only happens for the same address while the client is still open.
                    // close() and disconnect() clear the address, so after either a new client is
                    // always created.
                    if (mBluetoothGatt.connect()) {
                        Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTING, device);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception here returns false without creating a new connection.
                return result;
            }
            // Get the device we want to connect
            BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
            // A client still open for another device, or one that could not reconnect, is closed
            // before it is replaced.
            if (mBluetoothGatt != null)
                mBluetoothGatt.close();
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            mBluetoothGatt = mDevice.connectGatt(this, false, mGattCallback);
            log.debug("Trying to create a new connection.");
            // Recorded so a later connect() to the same device can take the reuse path.
            mBluetoothDeviceAddress = mDevice.getAddress();
            Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTING, mDevice);
            result = true;
        }

        return result;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback, which closes the client. The address is cleared, so a connect() made meanwhile
     * builds a new client instead of reusing this one.
     */
    void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            if (mBluetoothAdapter == null)
                log.warn("disconnect() - BluetoothAdapter not initialized");
            else
                log.warn("disconnect() - BluetoothGatt not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
        mBluetoothDeviceAddress = null;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    void close() {
        // The address is cleared even when there is no client, so the next connect() always
        // creates one. A message cut off by the close is dropped, and sending starts afresh on the
        // next connection.
        mBluetoothDeviceAddress = null;
        sending = false;
        mOutputBuffer = null;

        if (mBluetoothGatt == null) {
            log.warn("close() - BluetoothGatt not initialized");
            return;
        }
        mBluetoothGatt.close();
        // A closed client cannot be reused, so nulling it forces connect() to build a new one.
        mBluetoothGatt = null;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            if (mBluetoothAdapter == null)
                log.warn("BluetoothAdapter not initialized");
            else
                log.warn("BluetoothGatt not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            if (mBluetoothAdapter == null)
                log.warn("setCharacteristicNotification - BluetoothAdapter not initialized");
            else
                log.warn("setCharacteristicNotification - BluetoothGatt not initialized");
            return;
        }

        if (characteristic == null)
            log.warn("Characteristic was null");
        else {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

            // Only the serial characteristics get their notification descriptor written.
            if (Characteristic.SERIAL_TX_LEN_UUID.equals(characteristic.getUuid()) ||
                    Characteristic.SERIAL_RX_UUID.equals(characteristic.getUuid()) ||
                    Characteristic.SERIAL_RX_LEN_UUID.equals(characteristic.getUuid())) {
                // The remote device only sends notifications once its client configuration
                // descriptor is written. setCharacteristicNotification above only affects the
                // local side. This write's completion continues the chain in onDescriptorWrite.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    List<BluetoothGattService> getSupportedGattServices() {
        // Null when there is no GATT client.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }
}
