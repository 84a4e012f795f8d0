/*
 * Imitates a Bluetooth RFCOMM socket in memory. newSocket ties a shadow to a device and service
 * UUID, and connect() checks them. Writes to the PINpad address are answered into a byte buffer
 * that blocking reads drain under one lock. Other writes go to Printer.print.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stands in for an RFCOMM link from the phone to the serial port profile of the PINpad
 * (RadioPinpad, which answers each write) or of the printer (Printer, which keeps what is written).
 * connect() fails for any other device or service, or with the radio off. A read waits for the
 * peer's bytes and ends with an IOException once the socket is closed, from any thread.
 * Registered in robolectric.properties.
 */
@Implements(BluetoothSocket.class)
public class ShadowRadioSocket extends ShadowBluetoothSocket {
    /**
     * The serial port profile, which the PINpad and the printer serve.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;
    private UUID uuid;

    private final Object lock = new Object();
    private boolean connected;
    private boolean closed;
    /**
     * Bytes from the peer not yet read.
     */
    private byte[] incoming = new byte[0];

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            synchronized (lock) {
                while (incoming.length == 0 && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException("read interrupted");
                    }
                }
                if (closed) {
                    throw new IOException("bt socket closed, read return: -1");
                }
                int count = Math.min(length, incoming.length);
                System.arraycopy(incoming, 0, buffer, offset, count);
                incoming = Arrays.copyOfRange(incoming, count, incoming.length);
                return count;
            }
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            synchronized (lock) {
                if (!connected || closed) {
                    throw new IOException("socket closed");
                }
            }
            byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
            if (RadioPinpad.ADDRESS.equals(device.getAddress())) {
                byte[] answer = RadioPinpad.receive(data);
                synchronized (lock) {
                    byte[] joined = Arrays.copyOf(incoming, incoming.length + answer.length);
                    System.arraycopy(answer, 0, joined, incoming.length, answer.length);
                    incoming = joined;
                    lock.notifyAll();
                }
            } else {
                Printer.print(data);
            }
        }
    };

    static BluetoothSocket newSocket(BluetoothDevice device, UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowRadioSocket shadow = Shadow.extract(socket);
        shadow.device = device;
        shadow.uuid = uuid;
        return socket;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        String address = device.getAddress();
        // Unlike Android, no radio link is made: connect succeeds only for the two known addresses
        // on the serial port UUID with the adapter on, and fails at once otherwise.
        boolean reachable = (RadioPinpad.ADDRESS.equals(address) || Printer.ADDRESS.equals(address))
                && SPP_UUID.equals(uuid) && BluetoothAdapter.getDefaultAdapter().isEnabled();
        synchronized (lock) {
            if (closed) {
                throw new IOException("socket closed");
            }
            if (!reachable) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            connected = true;
        }
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return input;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return output;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        synchronized (lock) {
            return connected && !closed;
        }
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }
}
