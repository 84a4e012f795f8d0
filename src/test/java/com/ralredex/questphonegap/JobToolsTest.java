/*
 * Boots the app, starts the SDK, then runs Tools and checks that it answers OK and that the
 * AdvancedMenu screen lists its Bank Operations, Pairing and Software entries.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;

/** Job 9: Tools opens the SDK's advanced menu. */
@RunWith(RobolectricTestRunner.class)
public class JobToolsTest {

    @Test
    public void opensTheAdvancedMenu() throws Exception {
        QuestStart app = JobSteps.boot();
        // Tools runs only after the SDK's start has reached the page.
        expect(app, "InitQuestSDK", "{}", "  page script onSuccessInitQuestSDK();\n");
        expect(app, "Tools", "{}", " success OK\n", "  started AdvancedMenu\n", "  screen AdvancedMenu: Bank Operations | Logon | ",
                " | Pairing | Pair new PINpad | ", " | Software | Software Summary | ");
    }
}
