package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PinpadHost;
import standin.RadioPinpad;
import start.QuestStart;

/** Job 14: the LE and classic device lists show PINpads; choosing one authorises and pairs it. */
@RunWith(RobolectricTestRunner.class)
public class JobPairingScreensTest {

    @Test
    public void listsChoosesFailsAndPairs() throws Exception {
        QuestStart app = Steps.started();
        app.run("StoreInMobile", new JSONObject("{\"accessToolsPassword\":\"1\",\"sdkEmail\":\"driver@example.com\","
                + "\"sdkPWD\":\"pw\",\"posName\":\"Cab 7\"}"));
        app.run("authoriseAndPair", new JSONObject());
        Steps.until(app, () -> app.front() instanceof DeviceListActivityLE && Steps.since(app, 0).contains("Rssi = -58"));
        DeviceListActivity list = (DeviceListActivity) app.front();
        assertTrue(list instanceof DeviceListActivityLE);
        assertTrue(Steps.since(app, 0).contains("screen DeviceListActivityLE: MT330 | " + RadioPinpad.SERIAL
                + " | " + RadioPinpad.ADDRESS + " | Rssi = -58"));

        // Which names are listed, and how a row shows them.
        BluetoothDevice pinpad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(RadioPinpad.ADDRESS);
        list.broadcastDevice(pinpad, -40);
        String[] names = {"MicroPay_123", "mt330_555", "MICROPAY_00000000", null, "Printer_1", "MT330"};
        for (int i = 0; i < names.length; i++) {
            list.broadcastDevice(device(i, names[i]), -50);
        }
        app.settle(300);
        assertEquals(Arrays.asList(RadioPinpad.ADDRESS, address(0), address(1), address(5)), addresses(list.deviceList));
        assertEquals(-58, (int) list.devRssiValues.get(RadioPinpad.ADDRESS));
        assertEquals("MT330 123 Rssi = -50", row(list, 1));
        assertEquals("mt330 555 Rssi = -50", row(list, 2));
        assertEquals("  Rssi = -50", row(list, 3));
        assertEquals("123", new microPayDevice(device(0, "MicroPay_123")).getSerialNumber());
        assertEquals("MT330", new microPayDevice(device(5, "MT330")).getSerialNumber());
        assertNull(new microPayDevice(device(3, null)).getSerialNumber());

        // A device that does not answer: the failure is shown and the list rebuilt by a new scan.
        int from = app.lines.size();
        app.run("tap", address(0));
        assertTrue(Steps.dialog(app, from, "Bluetooth Failure", "Rescanning PINpads, please try again."));
        assertEquals(Arrays.asList(RadioPinpad.ADDRESS), addresses(list.deviceList));
        assertTrue(list.scanning);
        app.run("tap", "OK");

        // A failed connection while connecting.
        list.connecting = true;
        Utils.BroadcastUpdate(IBluetoothComms.ACTION_CONNECTION_FAILED);
        app.settle(300);
        assertTrue(Steps.dialog(app, from, "Connection Failed", "Error connecting to PINpad."));
        assertTrue(list.scanning && !list.connecting);
        app.run("tap", "OK");

        // The host refuses to authorise a PINpad without a serial number: it stays unpaired.
        shadowOf(pinpad).setName("MicroPay_");
        from = app.lines.size();
        app.run("tap", RadioPinpad.ADDRESS);
        assertTrue(Steps.dialog(app, from, "Connection Failed", "PINpad serial number is required"));
        assertEquals("", PinpadHost.lastCommand("authoriseTerminal").args.get(0));
        WedgeAPI api = WedgeAPI.GetWedgeAPI();
        assertFalse(api.status.paired);
        assertNull(api.getPairedSerialNumber());
        assertTrue(list.scanning);
        app.run("tap", "OK");

        // Chosen again with its name back: authorised, paired and ready; the list closes.
        shadowOf(pinpad).setName(RadioPinpad.NAME);
        from = app.lines.size();
        app.run("tap", "MT330");
        assertTrue(Steps.since(app, from).contains("closed DeviceListActivityLE result -1"));
        assertTrue(api.status.ready);
        assertEquals(RadioPinpad.SERIAL, api.getPairedSerialNumber());

        // The classic list, after the advanced menu's switch to classic Bluetooth.
        app.run("Tools", new JSONObject());
        app.run("tap", "Use Bluetooth Classic");
        app.run("tap", "OK");
        app.run("back", "");
        from = app.lines.size();
        app.run("Pair", new JSONObject());
        assertTrue(app.front() instanceof LegacyDeviceListActivity);
        assertTrue(Steps.since(app, from).contains("screen LegacyDeviceListActivity: MT330 | " + RadioPinpad.SERIAL));
        // Discovery ends by itself after 12 s, twice while the list stays open: it starts again each time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        app.run("tap", "MT330");
        assertTrue(Steps.since(app, from).contains("closed LegacyDeviceListActivity result -1"));
        assertTrue(api.iBluetoothComms instanceof SPPService);
        assertTrue(api.status.ready);
    }

    private static String address(int n) {
        return "0A:00:00:00:00:1" + n;
    }

    /** A device nearby with that name (or none). */
    private static BluetoothDevice device(int n, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address(n));
        shadowOf(device).setName(name);
        return device;
    }

    private static List<String> addresses(List<BluetoothDevice> devices) {
        List<String> addresses = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            addresses.add(device.getAddress());
        }
        return addresses;
    }

    /** The name, serial and RSSI a list row shows. */
    private static String row(DeviceListActivity list, int position) {
        View row = list.deviceAdapter.getView(position, null, null);
        return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.serial)).getText()
                + " " + ((TextView) row.findViewById(R.id.rssi)).getText();
    }
}
