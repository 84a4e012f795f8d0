/*
 * Boots the app, stores the shared credentials and reads each value back through both getter
 * actions, then sets one more value and reads it through both as well; a key never stored answers
 * no_default.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;

/** Job 10: values the page stores come back by key, from either pair of actions. */
@RunWith(RobolectricTestRunner.class)
public class JobStoredValuesTest {

    @Test
    public void storesAndReadsBack() throws Exception {
        QuestStart app = JobSteps.boot();
        // Each expect fails unless its text is printed within 10 s of running the action.
        expect(app, "StoreInMobile", JobSteps.CREDENTIALS, " success OK\n");
        expect(app, "GetValueStoredInMobileByKey", "{\"key\":\"sdkEmail\"}", " success driver@example.com\n");
        expect(app, "GetValueStoredInMobileByKey", "{\"key\":\"sdkPWD\"}", " success pw\n");
        expect(app, "GetItemInSharedPref", "{\"key\":\"posName\"}", " success Cab 7\n");
        expect(app, "GetItemInSharedPref", "{\"key\":\"accessToolsPassword\"}", " success 1\n");

        expect(app, "SetItemInSharedPref", "{\"key\":\"shift\",\"value\":\"night\"}", " success OK\n");
        expect(app, "GetItemInSharedPref", "{\"key\":\"shift\"}", " success night\n");
        expect(app, "GetValueStoredInMobileByKey", "{\"key\":\"shift\"}", " success night\n");
        // A missing key gives the text no_default, not an error.
        expect(app, "GetItemInSharedPref", "{\"key\":\"never stored\"}", " success no_default\n");
    }
}
