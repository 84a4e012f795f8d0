/*
 * Walks every item of the advanced menu as one ordered script: each tap expects the screen or
 * dialog the previous step left. The run taps labels through app.run and waits with Steps.until on
 * the front activity or on dialog lines in the app's output. The PINpad status is forced through
 * WedgeAPI.updateStatus before pairing, then real pairing makes the bank items work. averages
 * reaches into the loopback fragment by reflection, sets its private fields and calls runLoopBack
 * directly to check the rolling average.
 */
package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrator.cloudeftpossdk.messages.LoopBackTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.PinpadHost;
import start.QuestStart;

/** Job 16: every item of the advanced menu the app's Tools action opens. */
@RunWith(RobolectricTestRunner.class)
public class JobAdvancedMenuTest {

    /**
     * Set at the start of the test and shared with the shows and receipt helpers, which tap and
     * read through it.
     */
    private QuestStart app;

    @Test
    public void runsEveryMenuItem() throws Exception {
        app = Steps.started();
        app.run("Tools", new JSONObject());
        WedgeAPI api = WedgeAPI.GetWedgeAPI();

        // Bank items need the PINpad: not connected, then connected but not ready.
        assertTrue(shows("Logon", "Error", "PINpad is not connected"));
        app.run("tap", "OK");
        api.updateStatus(true, false, null);
        assertTrue(shows("Software Summary", "Error", "PINpad is not ready"));
        app.run("tap", "OK");

        // Pair new PINpad.
        app.run("tap", "Pair new PINpad");
        Steps.until(app, () -> app.front() instanceof DeviceListActivityLE);
        app.run("tap", "MT330");
        // Waiting for status.ready as well as the menu means the bank items that follow do not
        // meet the not-ready dialog seen earlier.
        Steps.until(app, () -> app.front() instanceof AdvancedMenu && api.status.ready);

        // Bank operations and the software summary open the receipt screen.
        String[][] receipts = {{"Logon", "LOGON OK 00"}, {"Current Totals", "SUMMARY TOTALS"},
            {"Previous Totals", "PREVIOUS TOTALS"}, {"Settlement Cutover", "CUTOVER OK 00"},
            {"Software Summary", "SOFTWARE SUMMARY"}};
        // Each pair is a menu label and text its receipt must contain; only Logon also checks the
        // email action.
        for (String[] item : receipts) {
            Activity logon = receipt(item[0]);
            assertTrue(item[0], text(logon, R.id.logon_receipt_text).contains(item[1]));
            if (item[0].equals("Logon")) {
                shadowOf(logon).clickMenuItem(R.id.action_email);
                // The email action starts a chooser; its EXTRA_INTENT holds the send intent, whose
                // EXTRA_TEXT must equal the whole receipt text.
                Intent chooser = shadowOf(logon).peekNextStartedActivityForResult().intent;
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(text(logon, R.id.logon_receipt_text), send.getStringExtra(Intent.EXTRA_TEXT));
            }
            // Back returns to the advanced menu so the next label can be tapped.
            app.run("back", "");
        }

        // Check for Updates shows the TMS steps; Refresh Config reports completion.
        app.run("tap", "Check for Updates");
        Steps.until(app, () -> app.front() instanceof UpdateActivity && text(app.front(), R.id.tms_status).equals("100%"));
        assertEquals("Up to date", text(app.front(), R.id.tms_update_text));
        assertEquals("Complete", text(app.front(), R.id.state));
        app.run("back", "");
        assertTrue(shows("Refresh Config", "Complete", "Finished refreshing configuration from Cloud Eftpos"));
        app.run("tap", "OK");

        // Upload Logs, once confirmed, sends the SDK's log file to the host.
        app.run("tap", "Upload Logs");
        // The second tap with the same label hits the confirmation dialog's button.
        app.run("tap", "Upload Logs");
        Steps.until(app, () -> Steps.dialog(app, 0, "Complete", "Finished uploading 1 logs"));
        assertTrue(PinpadHost.uploadedLogs().containsKey(CloudEftposSDK.getAppLabel() + ".log"));
        app.run("tap", "OK");

        // Diagnostics: PINpad statistics, and the loopback screen counting its rounds.
        app.run("tap", "Diagnostics");
        assertTrue(receipt("PINpad Statistics") != null && Steps.since(app, 0).contains("PINPAD STATISTICS"));
        app.run("back", "");
        app.run("tap", "Loopback Test");
        Steps.until(app, () -> app.front() instanceof LoopbackTest && Integer.parseInt(text(app.front(), R.id.received)) >= 2);
        // The average must show two decimals, for example "12.50".
        assertTrue(Integer.parseInt(text(app.front(), R.id.sent)) >= 3);
        assertTrue(text(app.front(), R.id.averageResponse).matches("\\d+\\.\\d\\d"));
        averages(app.front());
        app.run("back", "");
        // Two backs leave the loopback screen and then the diagnostics screen, returning to the
        // menu.
        app.run("back", "");

        // Forget PINpad.
        assertTrue(shows("Forget PINpad", "Forgotten", "PINpad has been forgotten."));
        assertFalse(api.status.paired);
        app.run("tap", "OK");

        // Reset Bluetooth: the radio goes off and on again, and the menu is rebuilt.
        ListAdapter before = menu(app.front());
        app.run("tap", "Reset Bluetooth");
        app.run("tap", "OK");
        Steps.until(app, () -> menu(app.front()) != before);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The app's output records the request to turn Bluetooth on and that it was allowed.
        assertTrue(Steps.since(app, 0).contains("asked to turn Bluetooth on: allowed"));
    }

    /** The loopback screen's rolling average: zero times left out, 15 rounds kept, timeouts dropped. */
    private void averages(Activity screen) throws Exception {
        LoopbackTest.PlaceholderFragment rounds = (LoopbackTest.PlaceholderFragment)
                ((LoopbackTest) screen).getSupportFragmentManager().findFragmentById(R.id.container);
        ReflectionHelpers.setField(rounds, "loopBackCompleted", null);
        app.settle(300);

        // The earlier times 0, 0 and 100 plus a 500 ms answer: with zeros left out the mean is
        // (100 + 500) / 2 = 300, and the tolerance of 100 covers clock time spent in the call.
        assertEquals(300, round(rounds, true, 500, 0L, 0L, 100L), 100);
        // One 100000 ms time and fifteen of 100 ms; adding the new 100 ms round makes 17, and
        // keeping 15 drops the oldest ones including the 100000, so the mean is 100.
        assertEquals(100, round(rounds, true, 100, 100000L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 100L,
                100L, 100L, 100L, 100L, 100L), 50);
        assertEquals(15, ((List<?>) ReflectionHelpers.getField(rounds, "responseTimes")).size());
        // Counters are read before an incomplete round so the change it makes can be checked.
        int dropped = ReflectionHelpers.getField(rounds, "dropped");
        int received = ReflectionHelpers.getField(rounds, "receivedCount");
        // An incomplete round must add one to dropped and leave receivedCount as it was.
        assertEquals(300, round(rounds, false, 300), 100);
        assertEquals(dropped + 1, (int) ReflectionHelpers.getField(rounds, "dropped"));
        assertEquals(received, (int) ReflectionHelpers.getField(rounds, "receivedCount"));
        // The dropped view shows the new count as text.
        assertEquals(String.valueOf(dropped + 1), text(screen, R.id.dropped));
    }

    /** One loopback round answered after millis, following rounds that took times; the average. */
    private static double round(LoopbackTest.PlaceholderFragment rounds, boolean complete, long millis, Long... times) {
        // A fresh ArrayList lets the fragment add and remove times; logLines gets one matching
        // line for each earlier time.
        ReflectionHelpers.setField(rounds, "responseTimes", new ArrayList<>(Arrays.asList(times)));
        List<String> lines = new ArrayList<>();
        for (Long time : times) {
            lines.add("Received in " + time + "ms\n");
        }
        ReflectionHelpers.setField(rounds, "logLines", lines);
        LoopBackTest message = new LoopBackTest();
        message.complete = complete;
        // Setting the start time millis in the past makes the round measure about millis when
        // runLoopBack runs right after.
        ReflectionHelpers.setField(rounds, "loopBackStarted", System.currentTimeMillis() - millis);
        rounds.runLoopBack(message);
        return ReflectionHelpers.getField(rounds, "average");
    }

    /** Taps a menu item; true when that dialog then shows. */
    private boolean shows(String item, String title, String text) throws Exception {
        // Recording the output size first means only a dialog shown after this tap can match.
        int from = app.lines.size();
        app.run("tap", item);
        Steps.until(app, () -> Steps.dialog(app, from, title, text));
        // Returns true whenever Steps.until returns normally, so the callers' assertTrue passes
        // once the dialog is seen.
        return true;
    }

    private Activity receipt(String item) throws Exception {
        app.run("tap", item);
        // Waiting for non-empty receipt text means the caller reads the filled receipt and not an
        // empty screen.
        Steps.until(app, () -> app.front() instanceof LogonActivity && !text(app.front(), R.id.logon_receipt_text).isEmpty());
        return app.front();
    }

    private static ListAdapter menu(Activity screen) {
        return ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
    }

    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // A screen without that view gives "" instead of throwing, so waits that poll whichever
        // screen is in front keep waiting.
        return view == null ? "" : view.getText().toString();
    }
}
