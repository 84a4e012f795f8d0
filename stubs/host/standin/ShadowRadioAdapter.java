package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;

/**
 * Stands in for the phone's Bluetooth radio, as heard through BluetoothAdapter, and for what it
 * hears around it: the PINpad (RadioPinpad) and the paired printer (Printer). Registered in
 * robolectric.properties.
 * <ul>
 * <li>When an app boots (the first time its default adapter is handed out) the radio is on, the
 * printer is paired, what the PINpad and printer kept is cleared, and bound services of the app are
 * created for real (Robolectric's {@code robolectric.bindRealServices}), so binding SPPLEService
 * gives the service's own binder.</li>
 * <li>{@code getRemoteDevice} gives the PINpad and the printer their names.</li>
 * <li>An LE scan hears the PINpad once ({@code onLeScan}, posted to the main looper).</li>
 * <li>Classic discovery broadcasts {@code ACTION_DISCOVERY_STARTED}, {@code ACTION_FOUND} for the
 * PINpad, and {@code ACTION_DISCOVERY_FINISHED} 12 seconds later or when cancelled.</li>
 * <li>{@code enable()} and {@code disable()} go through the turning-on/off state, each step
 * broadcast as {@code ACTION_STATE_CHANGED} with the new and previous state.</li>
 * </ul>
 * Live links are not dropped when the radio is turned off.
 */
@Implements(BluetoothAdapter.class)
public class ShadowRadioAdapter extends ShadowBluetoothAdapter {
    /**
     * How long a classic discovery runs, as on a phone.
     */
    private static final long DISCOVERY_MILLIS = 12000;

    /**
     * The default adapter of the app that runs; a new one means a new app has booted.
     */
    private static BluetoothAdapter bootedAdapter;

    @RealObject
    private BluetoothAdapter realAdapter;

    /**
     * Counts discoveries, so the end of a cancelled one is not reported again.
     */
    private int discoveryRun;

    @Implementation
    protected static synchronized BluetoothAdapter getDefaultAdapter() {
        BluetoothAdapter adapter = ShadowBluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter != bootedAdapter) {
            bootedAdapter = adapter;
            boot(adapter);
        }
        return adapter;
    }

    private static void boot(BluetoothAdapter adapter) {
        RadioPinpad.reset();
        Printer.reset();
        System.setProperty("robolectric.bindRealServices", "true");

        ShadowRadioAdapter radio = Shadow.extract(adapter);
        radio.setState(BluetoothAdapter.STATE_ON);
        radio.setBondedDevices(new HashSet<>(Collections.singleton(adapter.getRemoteDevice(Printer.ADDRESS))));
    }

    @Implementation
    @Override
    protected synchronized BluetoothDevice getRemoteDevice(String address) {
        BluetoothDevice device = super.getRemoteDevice(address);
        if (device.getName() == null) {
            ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
            if (RadioPinpad.ADDRESS.equals(address)) {
                shadowDevice.setName(RadioPinpad.NAME);
                shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
            } else if (Printer.ADDRESS.equals(address)) {
                shadowDevice.setName(Printer.NAME);
                shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
                shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
            }
        }
        return device;
    }

    @Implementation
    @Override
    protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
        if (!isEnabled() || !super.startLeScan(callback)) {
            return false;
        }
        final BluetoothDevice pinpad = realAdapter.getRemoteDevice(RadioPinpad.ADDRESS);
        post(new Runnable() {
            @Override
            public void run() {
                if (isEnabled() && getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(pinpad, RadioPinpad.RSSI, scanRecord());
                }
            }
        }, 0);
        return true;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isEnabled()) {
            return false;
        }
        super.startDiscovery();
        final int run = ++discoveryRun;
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, realAdapter.getRemoteDevice(RadioPinpad.ADDRESS));
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) RadioPinpad.RSSI);
        broadcast(found);

        post(new Runnable() {
            @Override
            public void run() {
                if (run == discoveryRun && isDiscovering()) {
                    endDiscovery();
                }
            }
        }, DISCOVERY_MILLIS);
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            endDiscovery();
        }
        return true;
    }

    private void endDiscovery() {
        discoveryRun++;
        super.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    @Implementation
    @Override
    protected boolean enable() {
        if (getState() == BluetoothAdapter.STATE_OFF) {
            changeState(BluetoothAdapter.STATE_TURNING_ON);
            post(new Runnable() {
                @Override
                public void run() {
                    changeState(BluetoothAdapter.STATE_ON);
                }
            }, 0);
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        if (getState() == BluetoothAdapter.STATE_ON) {
            cancelDiscovery();
            changeState(BluetoothAdapter.STATE_TURNING_OFF);
            post(new Runnable() {
                @Override
                public void run() {
                    changeState(BluetoothAdapter.STATE_OFF);
                }
            }, 0);
        }
        return true;
    }

    private void changeState(int state) {
        int previous = getState();
        setState(state);
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        broadcast(intent);
    }

    /**
     * The PINpad's advertisement: the LE flags and its complete local name.
     */
    private static byte[] scanRecord() {
        byte[] name = RadioPinpad.NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    /**
     * A system broadcast, delivered to the receivers registered on the app's contexts.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * Radio events reach the app on its main looper, later than the call that caused them.
     */
    static void post(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
