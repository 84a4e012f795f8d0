package com.ralredex.questphonegap.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The link to the Bluetooth receipt printer: an RFCOMM socket to the serial port profile.
 * State changes, the connected printer's name and failures are sent to the Handler.
 */
public class BluetoothService {

    private static final String TAG = "BluetoothService";

    // The well-known serial port profile UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // doing nothing
    public static final int STATE_LISTEN = 1;     // started, ready to connect
    public static final int STATE_CONNECTING = 2; // connecting to the printer
    public static final int STATE_CONNECTED = 3;  // connected to the printer

    private final Context mContext;
    private final Handler mHandler;
    private int mState;
    // The socket of the current link, null when there is none
    private BluetoothSocket mSocket;
    // The thread that connects mSocket and then reads from it until the link ends
    private Thread mLinkThread;

    public BluetoothService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mState = STATE_NONE;
    }

    private synchronized void setState(int state) {
        Logger.d(mContext, TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any link and waits, ready to connect.
     */
    public synchronized void start() {
        closeLink();
        setState(STATE_LISTEN);
    }

    /**
     * Connects to the printer off the main thread.
     */
    public synchronized void connect(final BluetoothDevice device) {
        Logger.d(mContext, TAG, "connect to: " + device.getAddress());
        closeLink();

        final BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            Logger.e(mContext, TAG, "Socket create failed", e);
            connectionFailed("Unable to connect device");
            return;
        }
        mSocket = socket;
        setState(STATE_CONNECTING);

        mLinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(socket, device);
            }
        });
        mLinkThread.start();
    }

    private void runLink(BluetoothSocket socket, BluetoothDevice device) {
        try {
            socket.connect();
        } catch (IOException e) {
            closeSocket(socket);
            linkEnded(socket, "Unable to connect device");
            return;
        }

        synchronized (this) {
            // stop() or a newer connect() has dropped this link
            if (mSocket != socket) {
                closeSocket(socket);
                return;
            }
            setState(STATE_CONNECTED);
        }

        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // The printer sends nothing that is used; reading only finds out when the link ends.
        byte[] buffer = new byte[1024];
        try {
            InputStream inputStream = socket.getInputStream();
            while (inputStream.read(buffer) != -1) {
            }
        } catch (IOException e) {
            Logger.d(mContext, TAG, "Link ended: " + e.getMessage());
        }
        closeSocket(socket);
        linkEnded(socket, "Device connection was lost");
    }

    /**
     * Reports a failed or lost link, unless stop() or a newer connect() has dropped it already.
     */
    private synchronized void linkEnded(BluetoothSocket socket, String text) {
        if (mSocket == socket) {
            mSocket = null;
            mLinkThread = null;
            connectionFailed(text);
        }
    }

    private void connectionFailed(String text) {
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // Ready to connect again
        setState(STATE_LISTEN);
    }

    /**
     * Sends the bytes to the printer.
     */
    public void write(byte[] out) {
        BluetoothSocket socket;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            socket = mSocket;
        }
        try {
            socket.getOutputStream().write(out);
        } catch (IOException e) {
            Logger.e(mContext, TAG, "Exception during write", e);
        }
    }

    /**
     * Closes everything and returns to idle.
     */
    public synchronized void stop() {
        closeLink();
        setState(STATE_NONE);
    }

    private void closeLink() {
        if (mSocket != null) {
            closeSocket(mSocket);
            mSocket = null;
        }
        // On a connected link the interrupt ends a read that the closed socket does not end by
        // itself.
        if (mLinkThread != null) {
            if (mState == STATE_CONNECTED) {
                mLinkThread.interrupt();
            }
            mLinkThread = null;
        }
    }

    private void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Logger.e(mContext, TAG, "close() of socket failed", e);
        }
    }
}
