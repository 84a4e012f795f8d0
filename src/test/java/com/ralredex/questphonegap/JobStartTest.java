package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.QuestStart;

/** Job 1: the app starts on the remote page, resumes a logged-in session locally, and shows load errors. */
@RunWith(RobolectricTestRunner.class)
public class JobStartTest {

    @Test
    public void startsRemoteThenResumesLocallyAndShowsLoadErrors() throws Exception {
        QuestStart app = JobSteps.boot();
        assertTrue(app.lines.toString(), app.lines.contains("  page loaded https://www.cabapp.example/app/editor/?appStartup=Android"));
        assertNotNull("printer service", QuestMainActivity.btService);
        assertEquals("v2.0.6", preferences().getString("APP_VERSION", null));

        expect(app, "Initialize", JobSteps.SESSION, "  page script home();\n");
        assertEquals("YES", preferences().getString(QuestMainActivity.IS_APP_RESUME, null));

        // The app starts again with the session still logged in: the local page, no server.
        Robolectric.buildActivity(QuestMainActivity.class).setup();
        WebView view = (WebView) QuestPhonegapPlugin.cordovaWebView;
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/www/newSale.html?loading_from=app_resume&no_cash_timestamp="));

        // A failed host lookup is left to the page; any other load error ends in the error dialog.
        WebViewClient client = shadowOf(view).getWebViewClient();
        int shown = ShadowDialog.getShownDialogs().size();
        client.onPageStarted(view, url, null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, view.getVisibility());
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Application Error", shadowOf(dialog).getTitle().toString());
        assertEquals("net::ERR_CONNECTION_REFUSED (" + url + ")", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, view.getVisibility());

        // A new app version starts from the server again and forgets the session.
        preferences().edit().putString("APP_VERSION", "v2.0.5").commit();
        Robolectric.buildActivity(QuestMainActivity.class).setup();
        assertEquals("https://www.cabapp.example/app/editor/?appStartup=Android",
                shadowOf((WebView) QuestPhonegapPlugin.cordovaWebView).getLastLoadedUrl());
        assertEquals("NO", preferences().getString(QuestMainActivity.IS_APP_RESUME, null));
        assertEquals("v2.0.6", preferences().getString("APP_VERSION", null));
    }
}
