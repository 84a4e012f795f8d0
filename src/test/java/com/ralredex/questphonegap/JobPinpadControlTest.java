/*
 * Runs the PINpad controls from no device, through pairing twice, and back to unpaired, checking
 * each action's answer on the way. Before pairing, isPINPadConnected answers with an error
 * carrying isPaired false; after pairing it answers success. UnPair's toast shows whether a device
 * was connected. Wake is checked through the last command PinpadHost received.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;
import standin.PinpadHost;

/** Job 8: Wake, Sleep, UnPair and isPINPadConnected (Pair, job 4, pairs the PINpad here). */
@RunWith(RobolectricTestRunner.class)
public class JobPinpadControlTest {

    @Test
    public void controlsThePinpad() throws Exception {
        QuestStart app = JobSteps.boot();
        expect(app, "InitQuestSDK", "{}", "  page script onSuccessInitQuestSDK();\n");
        // Before Pair, the answer is an error whose payload is the JSON {"isPaired":false}, not a
        // plain message.
        expect(app, "isPINPadConnected", "{}", " error {\"isPaired\":false}\n");
        expect(app, "UnPair", "{}", " success OK\n", "  toast No Device to Disconnect\n");

        expect(app, "Pair", "{}", " success OK\n", "  screen DeviceListActivityLE: MT330 | ");
        expect(app, "tap", "MT330", "  toast PIN Pad Connected\n");
        expect(app, "isPINPadConnected", "{}", " success OK\n");
        // Pairing the connected PINpad again pairs it anew.
        expect(app, "Pair", "{}", " success OK\n", "  screen DeviceListActivityLE: MT330 | ");
        expect(app, "tap", "MT330", "  toast PIN Pad Connected\n");
        expect(app, "isPINPadConnected", "{}", " success OK\n");
        // No wake command has reached the PINpad yet, so the non-null check after Wake shows that
        // Wake sent it.
        assertNull(PinpadHost.lastCommand("wake"));
        expect(app, "Wake", "{}", " success OK\n");
        assertNotNull(PinpadHost.lastCommand("wake"));
        expect(app, "Sleep", "{}", " success OK\n");

        // After pairing, UnPair reports a disconnect, unlike the first call, which found no
        // device.
        expect(app, "UnPair", "{}", " success OK\n", "  toast Device Disconnected\n");
    }
}
