package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.galrator.cloudeftpossdk.messages.TransactionRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PinpadHost;
import start.QuestStart;

/**
 * WedgeInterface's commands as the wedge scripts receive them (the "javascript:hooks.<command>(...)"
 * URL the WebView loads): quoting and escaping, null, numbers, transaction types, StoreData's
 * newline rule, and ExecutePINpadCommand's readiness check.
 */
@RunWith(RobolectricTestRunner.class)
public class WedgeInterfaceCommandTest {

    private WedgeInterface wedge;

    /** Runs what was posted to the main looper and returns the last URL the wedge WebView loaded. */
    private String sent() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(wedge).getLastLoadedUrl();
    }

    private static String lastError() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return Shadows.shadowOf(dialog).getTitle() + ": " + Shadows.shadowOf(dialog).getMessage();
    }

    private static TransactionRequest request(CloudEftposSDK.TransactionType type, String reference) {
        TransactionRequest request = new TransactionRequest();
        request.transactionType = type;
        request.amount = 1250;
        request.cashOut = 500;
        request.posReference = reference;
        request.posNotes = "note";
        return request;
    }

    @Test
    public void commandsReachTheScriptQuotedAndTyped() throws Exception {
        QuestStart app = new QuestStart();
        app.quietMillis = 300;
        app.boot();
        app.run("InitQuestSDK", new JSONObject());
        wedge = WedgeAPI.GetWedgeAPI().wedgeInterface;
        WedgeAPI api = WedgeAPI.GetWedgeAPI();

        // strings single-quoted and ECMAScript-escaped, null as null, no arguments as "()"
        wedge.EmailReceipt("it's", "say \"hi\"", "C:\\logs\nnext", null);
        assertEquals("javascript:hooks.emailReceipt('it\\'s','say \\\"hi\\\"','C:\\\\logs\\nnext',null)", sent());
        wedge.WakePINpad();
        assertEquals("javascript:hooks.wake()", sent());

        // numbers unquoted; the type as a number, 0 for Any or none
        wedge.StartGetLastTransaction(CloudEftposSDK.TransactionType.Purchase, 1250, "R1");
        assertEquals("javascript:hooks.startGetLastTransaction(1,1250,'R1')", sent());
        wedge.StartGetLastTransaction(CloudEftposSDK.TransactionType.Refund, 800, "R2");
        assertEquals("javascript:hooks.startGetLastTransaction(2,800,'R2')", sent());
        wedge.StartGetLastTransaction(CloudEftposSDK.TransactionType.Any, 0, null);
        assertEquals("javascript:hooks.startGetLastTransaction(0,0,null)", sent());
        wedge.StartGetLastTransaction(null, 5, "R3");
        assertEquals("javascript:hooks.startGetLastTransaction(0,5,'R3')", sent());

        // StoreData keeps a newline as backslash and n; RetrieveData hands the stored form back
        PinpadHost.script("StoreData", "note", "a\nb");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a\\nb", CloudEftposSDK.getAppContext()
                .getSharedPreferences(WedgeInterface.class.getName(), Context.MODE_PRIVATE).getString("note", null));
        PinpadHost.script("RetrieveData", "note");
        assertEquals("javascript:hooks.dataStoreRead('note','a\\\\nb')", sent());
        assertEquals("a\\nb", PinpadHost.lastCommand("dataStoreRead").args.get(1));
        PinpadHost.script("RetrieveData", "never stored");
        assertEquals("javascript:hooks.dataStoreRead('never stored',null)", sent());

        // PINpad commands go out only when the PINpad is ready; otherwise an error says why
        String before = sent();
        assertFalse(wedge.LoopbackTest());
        assertEquals("Error: PINpad is not connected", lastError());
        api.status.connected = true;
        assertFalse(wedge.LoopbackTest());
        assertEquals("Error: PINpad is not ready", lastError());
        assertEquals(before, sent());
        api.status.ready = true;
        assertTrue(wedge.LoopbackTest());
        assertEquals("javascript:hooks.startAction('diagnostic','loopback')", sent());

        // startTransaction: amounts as numbers, Purchase 1, Refund 2. The task is set as
        // WedgeAPI.StartTransaction sets it, so the host's answers are taken as a transaction's.
        api.currentTask = WedgeAPI.Task.Transaction;
        wedge.StartTransaction(request(CloudEftposSDK.TransactionType.Purchase, "P1"));
        String purchase = sent();
        assertTrue(purchase, purchase.matches("javascript:hooks\\.startTransaction\\(1250,500,0,1,'P1','[-0-9a-f]{36}',null,null,'note',null\\)"));
        api.currentTask = WedgeAPI.Task.Transaction;
        wedge.StartTransaction(request(CloudEftposSDK.TransactionType.Refund, "P2"));
        String refund = sent();
        assertTrue(refund, refund.matches("javascript:hooks\\.startTransaction\\(1250,500,0,2,'P2','[-0-9a-f]{36}',null,null,'note',null\\)"));
    }
}
