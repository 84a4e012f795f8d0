package com.galrator.cloudeftpossdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The classic Bluetooth link to the PINpad: an RFCOMM socket to the serial port profile. It runs
 * classic discovery and reports discovery, connection state and received bytes through the same
 * local broadcasts as SPPLEComms and SPPLEService. Close() undoes the receiver registration made
 * in the constructor.
 */
class SPPService extends BroadcastReceiver implements IBluetoothComms {
    private static final Logger log = LoggerFactory.getLogger(SPPService.class);
    /**
     * The well-known serial port profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current link, from Connect() until Disconnect() or Close(). Null when there is none.
     */
    private volatile LinkThread mLinkThread;

    ReceiverManager receiverManager;

    SPPService(Context context) {
        mContext = context;
        // Runs before the receiver is registered because onReceive and the scan and connect
        // methods use mBluetoothAdapter.
        initialize();

        receiverManager = ReceiverManager.init(mContext);
        receiverManager.registerReceiver(this, SetupIntentFilter());
    }

    private boolean initialize() {
        boolean succeeded = true;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            log.error("Unable to obtain a BluetoothAdapter.");
            succeeded = false;
        } else {
            SPPLEComms.setReady(mBluetoothAdapter);
        }

        return succeeded;
    }

    /**
     * Closes the link. Its thread then ends and broadcasts ACTION_DISCONNECTED, or
     * ACTION_CONNECTION_FAILED when the connect was still in progress.
     */
    @Override
    public void Disconnect() {
        LinkThread linkThread = mLinkThread;
        mLinkThread = null;
        if (linkThread != null) {
            linkThread.cancel();
        }
    }

    @Override
    public void StartScan(boolean autoConnect) {
        // In manual mode the user picks from the classic device list, which runs discovery
        // itself. In auto mode this class runs discovery and reports matches through
        // ACTION_DEVICE_FOUND.
        if (!autoConnect) {
            Intent intent = new Intent(mContext, LegacyDeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);
        } else {
            mBluetoothAdapter.startDiscovery();
            Utils.BroadcastUpdate(ACTION_SCANNING);
        }
    }

    @Override
    public void StopScan() {
        mBluetoothAdapter.cancelDiscovery();
        Utils.BroadcastUpdate(ACTION_SCAN_FINISHED);
    }

    /**
     * Connects off the main thread. ACTION_CONNECTING is sent at once, then ACTION_CONNECTED with
     * the device or ACTION_CONNECTION_FAILED. Any earlier link is closed first.
     *
     * @return false while the adapter is disabled
     */
    @Override
    public boolean Connect(BluetoothDevice device) {
        if (mBluetoothAdapter.isEnabled()) {
            // Discovery slows the connection down, so it stops as soon as one is attempted.
            mBluetoothAdapter.cancelDiscovery();
            Disconnect();

            Utils.BroadcastUpdate(ACTION_CONNECTING, device);

            LinkThread linkThread = new LinkThread(device);
            mLinkThread = linkThread;
            linkThread.start();
            return true;
        }

        return false;
    }

    @Override
    public void Send(byte[] data) {
        LinkThread linkThread = mLinkThread;
        if (linkThread != null) {
            linkThread.write(data);
        }
    }

    @Override
    public void Close() {
        Disconnect();
        receiverManager.unregisterReceiver(this);
    }

    private static IntentFilter SetupIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }

    /**
     * Reports a discovered device under the same name rule as SPPLEComms.onLeScan.
     */
    private void onDeviceFound(BluetoothDevice device, short rssi) {
        log.trace("onDeviceFound() - device= " + device + ", rssi= " + rssi);
        SPPLEComms.reportDevice(device, rssi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_FOUND:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The platform carries EXTRA_RSSI as a short. 0 when absent, which the device
                // list treats as unknown.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                onDeviceFound(device, rssi);
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                Utils.BroadcastUpdate(ACTION_SCAN_FINISHED);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                SPPLEComms.enableAfterStartupReset(intent, mBluetoothAdapter);
                break;
        }
    }

    /**
     * One link: connects an RFCOMM socket to the serial port profile, then reads from it until the
     * link ends. Each chunk read is broadcast as ACTION_DATA_AVAILABLE; the end of a connected
     * link, whether broken or closed by cancel(), is broadcast as ACTION_DISCONNECTED.
     */
    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;
        private boolean mCancelled = false;
        private boolean mConnected = false;

        LinkThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                log.error("Unable to create socket: " + e.getMessage());
                Utils.BroadcastUpdate(ACTION_CONNECTION_FAILED);
                return;
            }

            boolean cancelled;
            synchronized (this) {
                cancelled = mCancelled;
                if (!cancelled) {
                    mSocket = socket;
                }
            }
            if (cancelled) {
                closeSocket(socket);
                Utils.BroadcastUpdate(ACTION_CONNECTION_FAILED);
                return;
            }

            try {
                socket.connect();
            } catch (IOException e) {
                log.error("Unable to connect: " + e.getMessage());
                closeSocket(socket);
                Utils.BroadcastUpdate(ACTION_CONNECTION_FAILED);
                return;
            }

            // A cancel() during connect() closed the socket: the link never counts as connected.
            synchronized (this) {
                cancelled = mCancelled;
                mConnected = !cancelled;
            }
            if (cancelled) {
                Utils.BroadcastUpdate(ACTION_CONNECTION_FAILED);
                return;
            }
            log.info("Connected to " + mDevice.getAddress());
            Utils.BroadcastUpdate(ACTION_CONNECTED, mDevice);

            byte[] buffer = new byte[1024];
            try {
                InputStream inputStream = socket.getInputStream();
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    if (count > 0) {
                        Utils.BroadcastUpdate(ACTION_DATA_AVAILABLE, Arrays.copyOf(buffer, count));
                    }
                }
            } catch (IOException e) {
                log.debug("Link ended: " + e.getMessage());
            }

            closeSocket(socket);
            Utils.BroadcastUpdate(ACTION_DISCONNECTED);
        }

        synchronized void cancel() {
            mCancelled = true;
            if (mSocket != null) {
                closeSocket(mSocket);
            }
            // The interrupt ends a read that the closed socket does not end by itself.
            if (mConnected) {
                interrupt();
            }
        }

        void write(byte[] data) {
            BluetoothSocket socket;
            synchronized (this) {
                socket = mSocket;
            }
            if (socket != null) {
                try {
                    socket.getOutputStream().write(data);
                } catch (IOException e) {
                    log.error("Send failed: " + e.getMessage());
                }
            }
        }

        private void closeSocket(BluetoothSocket socket) {
            try {
                socket.close();
            } catch (IOException e) {
                log.warn("Unable to close socket: " + e.getMessage());
            }
        }
    }
}
