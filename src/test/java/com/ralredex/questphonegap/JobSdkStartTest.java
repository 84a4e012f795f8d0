/*
 * Starts the SDK through InitQuestSDK and EnableBluetooth, first with Bluetooth on and then with
 * it off. Then it answers the enable request as refused. With Bluetooth off, EnableBluetooth
 * answers with an error and asks to turn it on. Once that is allowed, the page's start callback
 * still runs.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.run;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;

/** Job 2: InitQuestSDK and EnableBluetooth start the SDK; the PINpad status reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class JobSdkStartTest {

    @Test
    public void startsTheSdkWithBluetoothOnOrOnceAllowed() throws Exception {
        QuestStart app = JobSteps.boot();
        run(app, "Initialize", JobSteps.SESSION);
        // With a session initialised first, InitQuestSDK follows the success callback with
        // authoriseAndPairPINpad on the page.
        expect(app, "InitQuestSDK", "{}", " success OK\n", "  page script onSuccessInitQuestSDK();\n",
                "  page script authoriseAndPairPINpad();\n");
        expect(app, "EnableBluetooth", "{}", " success BT Enabled\n", "  page script onSuccessInitQuestSDK();\n");

        BluetoothAdapter.getDefaultAdapter().disable();
        // Idling the main looper for a second lets the adapter's switch to off take effect before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // With the adapter off, the answer is an error, yet the request is allowed and the page is
        // still told the SDK started.
        expect(app, "EnableBluetooth", "{}", " error Requesting to enable Bluetooth through a new Activity\n",
                "  asked to turn Bluetooth on: allowed\n", "  page script onSuccessInitQuestSDK();\n");

        // Refused, the person is sent to the home screen.
        QuestPhonegapPlugin plugin =
                (QuestPhonegapPlugin) QuestPhonegapPlugin.cordovaWebView.pluginManager.getPlugin("QuestPhonegapPlugin");
        // Only lines written after this count are examined by until.
        int from = app.lines.size();
        // The result is delivered directly, with request code 2 and RESULT_CANCELED. The page gets
        // a toast, and the launcher's home screen is started.
        plugin.onActivityResult(2, Activity.RESULT_CANCELED, null);
        JobSteps.until(app, from, "  toast Please Enable Bluetooth & start the App\n",
                "  started Intent { act=android.intent.action.MAIN cat=[android.intent.category.HOME]");
    }
}
