/*
 * Checks how the app answers requests that arrive from the wedge script, pushed through
 * PinpadHost.script into an app that has already paired its PINpad. Each step sends one request,
 * lets the main looper run, and then checks the answer recorded on the host, the screen in front,
 * or the dialog lines in the app's output. The display checks need a purchase under way, and the
 * re-authorisation failure comes last because it unpairs the PINpad the earlier steps use.
 */
package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galrator.cloudeftpossdk.callbacks.OnDisplayUpdate;
import com.galrator.cloudeftpossdk.messages.DisplayData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PinpadHost;
import standin.RadioPinpad;
import start.QuestStart;

/** Job 17: requests the wedge script makes by itself. */
@RunWith(RobolectricTestRunner.class)
public class JobScriptRequestsTest {

    @Test
    public void answersScriptRequests() throws Exception {
        QuestStart app = Steps.paired();
        WedgeAPI api = WedgeAPI.GetWedgeAPI();

        // The terminal-details prompt, with no commission delegate, is answered with no details.
        PinpadHost.script("PromptTerminalDetails", "555");
        app.settle(300);
        // The answer has four arguments: the marker "~[none]~" and then three nulls.
        assertEquals(Arrays.asList("~[none]~", null, null, null), PinpadHost.lastCommand("promptTerminalDetailsResponse").args);

        // Display text reaches the tender screen during a transaction, and nobody after it.
        int from = app.lines.size();
        app.run("MakePurchase", new JSONObject("{\"amount\":15000,\"txnID\":\"T300\",\"receiptPrint\":false}"));
        // Waiting for the signature dialog keeps the tender screen in front when the Display
        // request arrives.
        Steps.until(app, () -> Steps.dialog(app, from, "Does the signature match?", "Yes"));
        PinpadHost.script("Display", "INSERT CARD");
        Steps.until(app, () -> ((TextView) app.front().findViewById(R.id.pinpad_messages)).getText().toString().equals("INSERT CARD"));
        app.run("tap", "Yes");
        Steps.until(app, () -> Steps.since(app, from).contains("closed TenderActivity"));
        // A copy-on-write list lets OnDisplay add from a thread other than the test's while the
        // test reads it.
        final List<String> shown = new CopyOnWriteArrayList<>();
        OnDisplayUpdate display = new OnDisplayUpdate() {
            @Override
            public void OnDisplay(DisplayData data) {
                shown.add(data.displayData);
            }
        };
        // The listener is registered only for the 500 ms window and removed afterward, so it does
        // not stay in the API's listener list.
        api.onDisplayUpdateList.add(display);
        PinpadHost.script("Display", "WELCOME");
        app.settle(500);
        api.onDisplayUpdateList.remove(display);
        // The list's text becomes the failure message, naming any display text that still arrived.
        assertTrue(shown.toString(), shown.isEmpty());

        // A log upload the script asks for goes on without a progress dialog.
        int from2 = app.lines.size();
        PinpadHost.script("requestLogUpload");
        Steps.until(app, () -> PinpadHost.uploadedLogs().containsKey(CloudEftposSDK.getAppLabel() + ".log"));
        // Only dialog lines since from2 are searched, so an earlier upload dialog cannot count.
        assertFalse(Steps.dialog(app, from2, "Uploading Logs", ""));

        // TMS status reaches the update screen.
        app.run("Tools", new JSONObject());
        app.run("tap", "Check for Updates");
        Steps.until(app, () -> app.front() instanceof UpdateActivity);
        // The arguments are a flag, the update text, the state and the percentage; the test checks
        // the percentage and the text.
        PinpadHost.script("TmsUpdateStatus", "true", "Downloading firmware", "Downloading", "50%");
        Steps.until(app, () -> ((TextView) app.front().findViewById(R.id.tms_status)).getText().toString().equals("50%"));
        assertEquals("Downloading firmware", ((TextView) app.front().findViewById(R.id.tms_update_text)).getText().toString());
        app.run("back", "");

        // A failed re-authorisation unpairs the PINpad and says why.
        int from3 = app.lines.size();
        // The dialog search starts at from3 so it matches only the message from this request.
        PinpadHost.script("ReauthFailed", "PINpad " + RadioPinpad.SERIAL + " is no longer authorised");
        Steps.until(app, () -> Steps.dialog(app, from3, "Error", "PINpad " + RadioPinpad.SERIAL + " is no longer authorised"));
        // After the failure both the paired flag and the stored serial number are cleared.
        assertFalse(api.status.paired);
        assertNull(api.getPairedSerialNumber());
    }
}
