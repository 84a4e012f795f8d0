/*
 * Checks WedgeAPI's status rules and its reconnect timing on a paired app. A registered OnStatus
 * listener records each reported status as one line of text, and last() reads the newest, so each
 * updateStatus or broadcast is judged by what the listener last saw. The reconnect part replaces
 * iBluetoothComms with a stub whose Connect only records the address. It then sends Bluetooth
 * intents to onReceive and advances the main looper's clock to find exactly when Connect runs, and
 * the real link is put back at the end.
 */
package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.galrator.cloudeftpossdk.callbacks.OnStatus;
import com.galrator.cloudeftpossdk.messages.StatusChange;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.RadioPinpad;

/** WedgeAPI's status rules (ready means connected means paired) and its reconnect delays. */
@RunWith(RobolectricTestRunner.class)
public class WedgeAPIStatusTest {

    /**
     * Each line is paired, connected, ready, PINpad name and bank names, separated by spaces.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * Addresses passed to the stub's Connect, one per reconnect attempt.
     */
    private final List<String> connects = new CopyOnWriteArrayList<>();

    @Test
    public void impliesStatusAndDelaysReconnects() throws Exception {
        Steps.paired();
        WedgeAPI api = WedgeAPI.GetWedgeAPI();
        CloudEftposSDK.getCloudEftposSDK().RegisterForStatusChanges(new OnStatus() {
            @Override
            public void OnStatusChanged(StatusChange status) {
                statuses.add(status.paired + " " + status.connected + " " + status.ready + " " + status.pinpadName
                        + " " + (status.pinpadBanks == null ? null : status.pinpadBanks.keySet()));
            }
        });

        // Ready implies connected implies paired; a null bank map keeps the banks reported before.
        assertEquals("true true true " + RadioPinpad.SERIAL + " [STANDIN BANK]", last());
        // Setting ready alone still reports connected and paired, because ready implies both.
        api.updateStatus(false, true, null);
        assertEquals("true true true " + RadioPinpad.SERIAL + " [STANDIN BANK]", last());
        api.updateStatus(true, false, null);
        assertEquals("true true false " + RadioPinpad.SERIAL + " [STANDIN BANK]", last());
        api.updateStatus(false, false, null);
        // Losing the connection keeps paired true, because paired follows the device held in
        // memory.
        assertEquals("true false false " + RadioPinpad.SERIAL + " [STANDIN BANK]", last());
        // Paired follows the device in memory while Bluetooth is on, the saved flag while it is off.
        microPayDevice device = api.getPairedDevice();
        // Clears the private paired device so that paired can only come from the saved flag.
        ReflectionHelpers.setField(api, "mPairedDevice", null);
        api.updateStatus(false, false, null);
        assertTrue(last().startsWith("false false false"));
        // With Bluetooth off, the saved flag reports paired even though no device is held in
        // memory.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        api.updateStatus(false, false, null);
        assertEquals("true false false " + RadioPinpad.SERIAL + " [STANDIN BANK]", last());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        ReflectionHelpers.setField(api, "mPairedDevice", device);

        // After a lost link the paired PINpad is called again: at once after the first failure,
        // 15 s after each one that follows, at once again after a connection.
        IBluetoothComms link = api.iBluetoothComms;
        api.iBluetoothComms = new IBluetoothComms() {
            public void StartScan(boolean leScan) { }
            public void StopScan() { }
            public boolean Connect(BluetoothDevice device) {
                connects.add(device.getAddress());
                return true;
            }
            public void Disconnect() { }
            public void Send(byte[] bytes) { }
            public void Close() { }
        };
        // First failure: the retry comes 100 ms later.
        reconnectsAfter(api, IBluetoothComms.ACTION_CONNECTION_FAILED, 100);
        // A second failure waits 15000 ms, and so does a disconnect that follows it.
        reconnectsAfter(api, IBluetoothComms.ACTION_CONNECTION_FAILED, 15000);
        reconnectsAfter(api, IBluetoothComms.ACTION_DISCONNECTED, 15000);
        api.onReceive(RuntimeEnvironment.getApplication(), new Intent(IBluetoothComms.ACTION_CONNECTED));
        // After ACTION_CONNECTED, the next lost link is retried after 100 ms again.
        reconnectsAfter(api, IBluetoothComms.ACTION_DISCONNECTED, 100);
        // The retry connects to the address of the PINpad paired earlier.
        assertEquals(RadioPinpad.ADDRESS, connects.get(0));
        // A failed pairing schedules no reconnect, even to a PINpad paired before it would run.
        ReflectionHelpers.setField(api, "mPairedDevice", null);
        int before = connects.size();
        // The pairing fails while no device is held, and the device is restored before the 15 s
        // pass, yet no Connect follows.
        api.onReceive(RuntimeEnvironment.getApplication(), new Intent(IBluetoothComms.ACTION_CONNECTION_FAILED));
        ReflectionHelpers.setField(api, "mPairedDevice", device);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        assertEquals(before, connects.size());
        api.iBluetoothComms = link;
    }

    /**
     * For example, with millis of 15000 the looper idles 14999 ms and expects no new connect, then
     * 1 ms more and expects exactly one.
     */
    private void reconnectsAfter(WedgeAPI api, String action, long millis) {
        int before = connects.size();
        api.onReceive(RuntimeEnvironment.getApplication(), new Intent(action));
        // Every lost link reports the PINpad as paired but neither connected nor ready.
        assertEquals(last(), "true false false " + RadioPinpad.SERIAL + " [STANDIN BANK]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - 1));
        assertEquals(action + " retried early", before, connects.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(action + " not retried", before + 1, connects.size());
    }

    private String last() {
        return statuses.get(statuses.size() - 1);
    }
}
