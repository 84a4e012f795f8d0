/*
 * Runs one card transaction test after another through CloudEftposSDK.StartTransaction, first
 * before any PINpad is paired and then against the PinpadHost script after pairing.
 * WedgeAPI.updateStatus forces the connected and ready flags so each request check can be reached.
 * Every StartTransaction call goes through start(), whose completion listener appends a
 * {completed, error} pair to the shared results list. rejected() and completed() take that pair
 * off again, and most blocks remove their result so the next one can wait for results.size() == 1.
 * Dialog text is typed by enter(), which fills the first EditText found in the latest dialog.
 */
package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galrator.cloudeftpossdk.callbacks.OnSignaturePrompt;
import com.galrator.cloudeftpossdk.callbacks.OnTransactionCompleted;
import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.SignaturePromptData;
import com.galrator.cloudeftpossdk.messages.TransactionCompleted;
import com.galrator.cloudeftpossdk.messages.TransactionRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PinpadHost;
import standin.RadioPinpad;
import start.QuestStart;

/** Job 15 through the SDK's public calls: request checks, refund passcode, prompts, signature, GPS. */
@RunWith(RobolectricTestRunner.class)
public class JobTransactionSdkTest {

    /**
     * Each entry holds the TransactionCompleted and the ErrorResult passed to OnComplete, in that
     * order, with one of them expected to be null. A copy-on-write list lets the callback add
     * entries while the test polls the list.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    /**
     * Filled only by the custom signature listener in the tip block.
     */
    private final List<SignaturePromptData> signaturePrompts = new CopyOnWriteArrayList<>();
    private QuestStart app;

    @Test
    public void checksRequestsAndRunsTransactions() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // This handler is installed before the app starts so that the crash check near the end can
        // show it is still the one reached.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        app = Steps.started();
        // The rejection has to land in results within start's 300 ms settle, because rejected()
        // asserts exactly one result and does not wait.
        assertEquals(ErrorResult.ErrorCode.PINpadNotConnected, rejected(request(1000, "R1")));
        Steps.pair(app);
        WedgeAPI api = WedgeAPI.GetWedgeAPI();

        // The request checks.
        api.updateStatus(true, false, null);
        // The first argument is connected and the second is ready, so a PINpad that is connected
        // but not ready gives PINpadNotReady.
        assertEquals(ErrorResult.ErrorCode.PINpadNotReady, rejected(request(1000, "R1")));
        api.updateStatus(true, true, null);
        assertEquals(ErrorResult.ErrorCode.BadArgs, rejected(request(1000, "")));
        // A reference of 13 characters is refused, while the 12-character one below is accepted.
        assertEquals(ErrorResult.ErrorCode.BadArgs, rejected(request(1000, "R234567890123")));
        assertEquals(ErrorResult.ErrorCode.BadArgs, rejected(request(1000, null)));
        // An amount of 0 with no cash-out counts as bad arguments.
        assertEquals(ErrorResult.ErrorCode.BadArgs, rejected(request(0, "R1")));
        TransactionRequest cashOutOnly = request(0, "R23456789012");
        // With a cash-out the zero amount passes, and the cash-out goes to the host as the second
        // startTransaction argument.
        cashOutOnly.cashOut = 2000;
        assertTrue(completed(cashOutOnly, null).approved);
        assertEquals("2000", PinpadHost.lastCommand("startTransaction").args.get(1));

        // A refund asks for the passcode: a wrong one is refused, the right one opens the tender screen.
        TransactionRequest refund = request(500, "RF1");
        refund.transactionType = CloudEftposSDK.TransactionType.Refund;
        refund.verifyRefund = true;
        start(refund, null);
        assertTrue(Steps.dialog(app, 0, "Refund Passcode", "Please enter the refund passcode for PINpad #"
                + RadioPinpad.SERIAL));
        // A wrong passcode: it ends the attempt with an InvalidRefundPasscode error, not a retry.
        enter("9999");
        app.run("tap", "Verify");
        Steps.until(app, () -> results.size() == 1);
        ErrorResult refused = (ErrorResult) results.remove(0)[1];
        assertEquals(ErrorResult.ErrorCode.InvalidRefundPasscode, refused.code);
        assertEquals("The passcode provided was invalid", refused.description);
        // The refused attempt already delivered its result, so the refund has to be started again.
        start(refund, null);
        enter(PinpadHost.REFUND_PASSCODE);
        app.run("tap", "Verify");
        Steps.until(app, () -> results.size() == 1);
        assertTrue(Steps.since(app, 0).contains("started TenderActivity"));
        // The fourth startTransaction argument is the transaction type, and Refund is sent as 2.
        assertEquals("2", PinpadHost.lastCommand("startTransaction").args.get(3));
        assertTrue(((TransactionCompleted) results.remove(0)[0]).approved);

        // A signature for the app's listener, a prompt answered in the SDK's dialog, GPS on request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TransactionRequest tip = request(15000, "S1");
        // Asks for a location fix to be sent with the transaction, which is why fine location
        // permission is granted just above.
        tip.autoGpsLocation = true;
        // Because a listener is given, the signature request goes to the app and not to the SDK's
        // capture screen.
        start(tip, new OnSignaturePrompt() {
            @Override
            public void OnCustomSignaturePrompt(SignaturePromptData data) {
                signaturePrompts.add(data);
            }
        });
        Steps.until(app, () -> signaturePrompts.size() == 1);
        // These keys are the answers the listener may give back through PromptResponse.
        assertEquals("[yes, no, cancel]", Arrays.toString(signaturePrompts.get(0).keys));
        assertTrue(signaturePrompts.get(0).signaturePromptData.contains("CARDHOLDER SIGNATURE"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-31.95);
        fix.setLongitude(115.86);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis() + 1000);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        app.settle(300);
        // The simulated fix reaches the host as "latitude,longitude" text.
        assertEquals("-31.95,115.86", PinpadHost.lastCommand("setTransactionGps").args.get(0));
        // The host asks for input with three keys, and the SDK shows that as its own dialog titled
        // with the prompt.
        PinpadHost.script("InputRequiredKeys", "Enter tip", true, new String[] {"OK", "Skip", "Cancel"});
        app.settle(300);
        assertTrue(Steps.dialog(app, 0, "Enter tip", "OK"));
        enter("250");
        app.run("tap", "Skip");
        // The pressed key is sent first and the typed text second, so Skip still carries the 250
        // that was entered.
        assertEquals("[Skip, 250]", PinpadHost.lastCommand("promptResponse").args.toString());
        // Answers the listener's signature prompt with "yes", which lets the tip transaction
        // finish approved.
        CloudEftposSDK.getCloudEftposSDK().PromptResponse("yes", null);
        Steps.until(app, () -> results.size() == 1);
        assertTrue(((TransactionCompleted) results.remove(0)[0]).approved);

        // Without a signature listener the SDK's own screen takes the signature, kept with the result.
        start(request(12000, "S2"), null);
        // With no signature listener, the transaction waits on the CaptureSignature screen.
        Steps.until(app, () -> app.front() instanceof CaptureSignature);
        app.run("stroke", "");
        app.run("tap", "Accept");
        Steps.until(app, () -> results.size() == 1);
        // The result is read without removing it, and no later step reads results.
        TransactionCompleted signed = (TransactionCompleted) results.get(0)[0];
        assertNull(results.get(0)[1]);
        assertTrue(signed.approved);
        assertNotNull(PinpadHost.signaturePng());
        // The strokes came back with the result: the bitmap spans them (240 x 100 px) and a 10 px margin.
        assertEquals(260, signed.signatureBitmap.getWidth());
        // The margin applies on each side: 240 + 2 × 10 = 260 wide and 100 + 2 × 10 = 120 high.
        assertEquals(120, signed.signatureBitmap.getHeight());

        // An uncaught exception still reaches the platform's handler after the SDK's screens ran.
        Throwable crash = new IllegalStateException("crash");
        // This calls whatever handler is installed now, so the crash reaches crashes only if the
        // handler set at the start still gets it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(crashes.contains(crash));

        // The tender screen opens without a request, and a recreated one leaves no listeners behind.
        ActivityController<TenderActivity> tender = Robolectric.buildActivity(TenderActivity.class).setup();
        // recreate() destroys the activity and builds a new one, so an equal count afterwards
        // means the old instance removed every listener it added.
        int listeners = api.onDisplayUpdateList.size() + api.onTransactionCompletedList.size();
        tender.recreate();
        assertEquals(listeners, api.onDisplayUpdateList.size() + api.onTransactionCompletedList.size());
        tender.pause().stop().destroy();

        // The SDK's protected dialog runs its OK action for the right passcode only.
        List<String> oks = new CopyOnWriteArrayList<>();
        // The wrong passcode is tried first and must not run the OK action; the right one must.
        for (String passcode : new String[] {"9999", PinpadHost.REFUND_PASSCODE}) {
            api.wedgeInterface.showMessage(app.front(), "Protected", "Passcode", "Cancel", null, "OK",
                    (dialog, which) -> oks.add(passcode));
            enter(passcode);
            app.run("tap", "OK");
            // The dialog closes for both passcodes, so the loop moves on either way.
            Steps.until(app, () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals("[" + PinpadHost.REFUND_PASSCODE + "]", oks.toString());
    }

    /**
     * Builds a Purchase with no cash-out; callers set the type, cash-out or other fields
     * afterwards.
     */
    private static TransactionRequest request(int amount, String reference) {
        TransactionRequest request = new TransactionRequest();
        request.transactionType = CloudEftposSDK.TransactionType.Purchase;
        request.amount = amount;
        request.posReference = reference;
        return request;
    }

    /**
     * Each call hands the SDK the test's listener and the app's front activity, then settles 300
     * ms so that rejections made at once are already in results.
     */
    private void start(TransactionRequest request, OnSignaturePrompt signaturePrompt) throws Exception {
        CloudEftposSDK.getCloudEftposSDK().StartTransaction(true, request, null, null, signaturePrompt,
                new OnTransactionCompleted() {
                    @Override
                    public void OnComplete(TransactionCompleted completed, ErrorResult error) {
                        results.add(new Object[] {completed, error});
                    }
                }, app.front());
        app.settle(300);
    }

    /**
     * Returns only the error code and asserts that no TransactionCompleted came with it.
     */
    private ErrorResult.ErrorCode rejected(TransactionRequest request) throws Exception {
        start(request, null);
        assertEquals(1, results.size());
        Object[] result = results.remove(0);
        assertNull(result[0]);
        return ((ErrorResult) result[1]).code;
    }

    /**
     * Waits, because an approval only arrives after the host has answered.
     */
    private TransactionCompleted completed(TransactionRequest request, OnSignaturePrompt signaturePrompt) throws Exception {
        start(request, signaturePrompt);
        Steps.until(app, () -> results.size() == 1);
        return (TransactionCompleted) results.remove(0)[0];
    }

    /** Types into the text field of the dialog in front. */
    private static void enter(String text) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root).setText(text);
    }

    /**
     * Searches depth-first in child order and returns null when the tree holds no EditText; the
     * loop condition also stops at views that are not ViewGroups.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
