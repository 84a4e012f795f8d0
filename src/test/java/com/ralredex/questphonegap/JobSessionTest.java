package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrator.cloudeftpossdk.CloudEftposSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;

/** Job 12: Initialize, LoadLocalPage, Uninitialized and LogOff. */
@RunWith(RobolectricTestRunner.class)
public class JobSessionTest {

    @Test
    public void opensAndEndsTheSession() throws Exception {
        QuestStart app = JobSteps.boot();
        expect(app, "Initialize", JobSteps.SESSION, "  page script home();\n", " success OK\n");
        assertTrue(QuestMainActivity.isLoggedIn);
        assertEquals("YES", preferences().getString(QuestMainActivity.IS_APP_RESUME, null));

        expect(app, "LoadLocalPage", "{\"page\":\"newSale.html\"}", "  page loaded file:///android_asset/www/newSale.html\n");

        expect(app, "InitQuestSDK", "{}", "  page script onSuccessInitQuestSDK();\n");
        assertNotNull(CloudEftposSDK.getCloudEftposSDK());
        expect(app, "Uninitialized", "{}", " success Uninitialized\n");
        assertNull(CloudEftposSDK.getCloudEftposSDK());

        // LogOff ends the process from the UI thread (System.exit), so it is called as the page's
        // bridge calls it, off the UI thread, and the main looper is not run again: what it does
        // before the exit is checked.
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                QuestPhonegapPlugin.cordovaWebView.pluginManager.exec("QuestPhonegapPlugin", "LogOff", "LogOff1", "[{}]");
            }
        });
        page.start();
        page.join(5000);
        assertFalse(QuestMainActivity.isLoggedIn);
        assertEquals("NO", preferences().getString(QuestMainActivity.IS_APP_RESUME, null));
    }
}
