package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;

/**
 * Job 4: pairPINPadFromInitScreen pairs the PINpad chosen from the LE list. authoriseAndPair pairs in
 * JobSteps.pair and JobAuthoriseTest, Pair (twice, the second time anew) in JobPinpadControlTest.
 */
@RunWith(RobolectricTestRunner.class)
public class JobPairTest {

    @Test
    public void pairsFromTheStartScreen() throws Exception {
        QuestStart app = JobSteps.boot();
        run(app, "Initialize", JobSteps.SESSION);
        expect(app, "InitQuestSDK", "{}", "  page script onSuccessInitQuestSDK();\n");
        expect(app, "authorise", JobSteps.CREDENTIALS, "  page script setAuthorise();\n");

        // From the start screen: the PINpad chosen from the LE list is paired, its status reaches the page, then home.
        expect(app, "pairPINPadFromInitScreen", "{}", " success OK\n", "  screen DeviceListActivityLE: MT330 | ");
        expect(app, "tap", "MT330", "  page script setPINpadStatusConnecting();\n", "  page script setPINpadStatus(true);\n",
                "  toast PIN Pad Connected\n", "  closed DeviceListActivityLE result -1\n", "  page script home();\n");
    }
}
