/*
 * Drives authorise, authoriseSDK and authoriseAndPair through JobSteps against a booted app and
 * checks the lines each writes. A run must pass both steps before the page gets setAuthorise() and
 * AUTHORISED_SDK becomes "YES": first the credentials are verified, then the POS name is
 * authorised. The calls share that stored preference, so their order matters. The failing cases
 * run while it is still unset, and authoriseAndPair comes last, when it finds the app already
 * authorised.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.lacks;
import static com.ralredex.questphonegap.JobSteps.preferences;
import static com.ralredex.questphonegap.JobSteps.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;

/**
 * Job 3: authorise and authoriseSDK verify the credentials, then authorise the POS by name; once
 * authorised, authoriseAndPair only pairs.
 */
@RunWith(RobolectricTestRunner.class)
public class JobAuthoriseTest {

    @Test
    public void authorisesOnlyWhenBothStepsPass() throws Exception {
        QuestStart app = JobSteps.boot();
        expect(app, "InitQuestSDK", "{}", "  page script onSuccessInitQuestSDK();\n");

        // An empty sdkEmail fails verification, so neither the verified toast nor setAuthorise
        // appears, yet the call itself still answers success OK.
        String out = expect(app, "authorise", "{\"sdkEmail\":\"\",\"sdkPWD\":\"pw\",\"posName\":\"Cab 7\"}",
                " success OK\n", "  toast Failed to verify Credentials ");
        lacks(out, "Credentials Verified", "setAuthorise();");
        // Valid credentials with an empty posName pass verification but fail the second step, so
        // the preference stays unset.
        out = expect(app, "authorise", "{\"sdkEmail\":\"driver@example.com\",\"sdkPWD\":\"pw\",\"posName\":\"\"}",
                "  toast Credentials Verified\n", "  toast Failed to authorise WA Cabs POS ");
        lacks(out, "setAuthorise();");
        assertNull(preferences().getString(QuestPhonegapPlugin.AUTHORISED_SDK, null));

        expect(app, "authorise", "{\"sdkEmail\":\"driver@example.com\",\"sdkPWD\":\"pw\",\"posName\":\"Cab 7\"}",
                "  toast Credentials Verified\n", "  page script setAuthorise();\n", "  toast WA Cabs POS Authorised\n");
        assertEquals("YES", preferences().getString(QuestPhonegapPlugin.AUTHORISED_SDK, null));

        // authoriseSDK takes the credentials StoreInMobile kept.
        run(app, "StoreInMobile", "{\"accessToolsPassword\":\"1\",\"sdkEmail\":\"\",\"sdkPWD\":\"pw\",\"posName\":\"Cab 7\"}");
        // authoriseSDK takes no arguments and reads what StoreInMobile stored. Storing an empty
        // email therefore makes it fail verification just as authorise did.
        out = expect(app, "authoriseSDK", "{}", "  toast Failed to verify Credentials ");
        lacks(out, "setAuthorise();");
        run(app, "StoreInMobile", JobSteps.CREDENTIALS);
        expect(app, "authoriseSDK", "{}", "  toast Credentials Verified\n", "  page script setAuthorise();\n",
                "  toast WA Cabs POS Authorised\n");

        // Once authorised, authoriseAndPair goes straight to pairing.
        lacks(expect(app, "authoriseAndPair", "{}", "  screen DeviceListActivityLE: MT330 | "), "Credentials Verified");
        expect(app, "tap", "MT330", "  toast PIN Pad Connected\n");
    }
}
