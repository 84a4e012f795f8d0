package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.PinpadHost;
import standin.RadioPinpad;
import start.QuestStart;

/** Job 13: the SDK loads, links the PINpad over LE (or classic), reconnects it and relays data. */
@RunWith(RobolectricTestRunner.class)
public class JobLoadAndLinkTest {

    @Test
    public void loadsLinksReconnectsAndRelays() throws Exception {
        // Loaded over LE and paired: the status reaches the logged-in page. Data the script sends
        // before the PINpad is linked cannot be written, and must not hold back what follows.
        QuestStart app = Steps.started();
        WedgeAPI.GetWedgeAPI().wedgeInterface.SendData("[1]");
        Steps.pair(app);
        String out = Steps.since(app, 0);
        assertTrue(out, out.contains("page script onSuccessInitQuestSDK();"));
        assertTrue(out, out.contains("page script setPINpadStatus(true);"));
        WedgeAPI api = WedgeAPI.GetWedgeAPI();
        assertTrue(api.iBluetoothComms instanceof SPPLEComms);
        assertNotNull("SPPLEService bound", ReflectionHelpers.getField(api.iBluetoothComms, "sppleService"));
        assertEquals("authStore", PinpadHost.commands().get(0).args.get(0));
        assertTrue(api.status.paired && api.status.connected && api.status.ready);
        assertEquals(RadioPinpad.SERIAL, api.status.pinpadName);

        // Data both ways: the request bytes reach the PINpad, its ACK reaches the script.
        app.run("MakePurchase", new JSONObject("{\"amount\":1250,\"txnID\":\"T100\",\"receiptPrint\":false}"));
        assertTrue(new String(RadioPinpad.received(), StandardCharsets.UTF_8).contains("TXN 1 1250 0 0 T100"));
        assertEquals("[6]", PinpadHost.lastCommand("dataReceived").args.get(0));

        // The link drops while a 45-byte message is half sent: after the reconnect the next message
        // goes out alone, without the rest of the cut one.
        api.wedgeInterface.SendData(Arrays.toString(new byte[45]));
        api.DisconnectPINpad();
        Steps.until(app, () -> api.status.ready);
        int sent = RadioPinpad.received().length;
        app.run("MakePurchase", new JSONObject("{\"amount\":1250,\"txnID\":\"T101\",\"receiptPrint\":false}"));
        byte[] after = Arrays.copyOfRange(RadioPinpad.received(), sent, RadioPinpad.received().length);
        assertEquals("TXN 1 1250 0 0 T101", new String(after, StandardCharsets.UTF_8));

        // The next SDK start reconnects the paired PINpad by itself.
        int connects = count("pinpadConnected");
        app.run("Uninitialized", new JSONObject());
        app.run("InitQuestSDK", new JSONObject());
        Steps.until(app, () -> WedgeAPI.GetWedgeAPI().status.ready);
        assertTrue(WedgeAPI.GetWedgeAPI() != api);
        assertEquals(connects + 1, count("pinpadConnected"));
        assertEquals(RadioPinpad.SERIAL, PinpadHost.lastCommand("pinpadConnected").args.get(0));

        // The advanced menu's switch moves the link to classic Bluetooth.
        app.run("Tools", new JSONObject());
        app.run("tap", "Use Bluetooth Classic");
        app.run("tap", "OK");
        assertTrue(WedgeAPI.GetWedgeAPI().iBluetoothComms instanceof SPPService);
        assertTrue(PinpadHost.lastCommand("setPosDetails").args.get(0).endsWith(" (Classic)"));

        // Rolling log files in the app's CloudSDK folder.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "CloudSDK/" + CloudEftposSDK.getAppLabel() + ".log");
        assertTrue(log.getPath(), log.length() > 0);
    }

    private static int count(String command) {
        int n = 0;
        for (PinpadHost.Command c : PinpadHost.commands()) {
            n += c.name.equals(command) ? 1 : 0;
        }
        return n;
    }
}
