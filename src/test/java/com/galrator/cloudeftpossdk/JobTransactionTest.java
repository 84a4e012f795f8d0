/*
 * Runs purchases through the page's MakePurchase command on a paired app and checks what the
 * tender and receipt screens show. Before each purchase the test notes the size of app.lines, so
 * Steps.since and Steps.dialog look only at what was printed after that point. The first purchase
 * completes once the signature prompt is answered Yes. The second is scripted as a training PINpad
 * and is cancelled by sliding. The receipt screen is then opened directly with JSON extras, once
 * approved and once declined.
 */
package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PinpadHost;
import standin.RadioPinpad;
import start.QuestStart;

/** Job 15 as the app runs it: the tender screen, the signature prompt, cancel, receipts (recovery: JobRecoverTest). */
@RunWith(RobolectricTestRunner.class)
public class JobTransactionTest {

    @Test
    public void tendersSignsCancelsAndShowsReceipts() throws Exception {
        QuestStart app = Steps.paired();

        // Above the signature threshold: the tender screen waits on the app's signature prompt.
        int from = app.lines.size();
        // An amount of 15000 is shown on the tender screen as $150.00.
        app.run("MakePurchase", new JSONObject("{\"amount\":15000,\"txnID\":\"T200\",\"receiptPrint\":false}"));
        // text() returns "" until the message view exists, so this polling does not fail while
        // another screen is still in front.
        Steps.until(app, () -> text(app.front(), R.id.pinpad_messages).equals("SIGNATURE REQUIRED"));
        Activity tender = app.front();
        assertTrue(tender instanceof TenderActivity);
        assertEquals("$150.00", text(tender, R.id.amountValue));
        assertEquals(View.GONE, tender.findViewById(R.id.training_mode).getVisibility());
        assertTrue(Steps.dialog(app, from, "Does the signature match?", "Sign on Screen"));
        // Answering Yes sends "yes" as the prompt response and lets the tender screen close with
        // success reported to the page.
        app.run("tap", "Yes");
        Steps.until(app, () -> Steps.since(app, from).contains("closed TenderActivity"));
        assertEquals("yes", PinpadHost.lastCommand("promptResponse").args.get(0));
        assertTrue(Steps.since(app, from).contains("page script onTXSuccess("));

        // A training PINpad: the banner shows; sliding to the end cancels the transaction.
        PinpadHost.script("PinpadSetup", true, "{}", true);
        // A new start line is needed because the earlier output already contains "closed
        // TenderActivity".
        int from2 = app.lines.size();
        app.run("MakePurchase", new JSONObject("{\"amount\":20000,\"txnID\":\"T201\",\"receiptPrint\":false}"));
        Steps.until(app, () -> Steps.dialog(app, from2, "Does the signature match?", "Yes"));
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.training_mode).getVisibility());
        assertEquals("TRAINING MODE", text(app.front(), R.id.training_mode));
        // Sliding to the end sends sendCancel to the host and reports the failure to the page with
        // "Transaction cancelled".
        app.run("slide", "");
        Steps.until(app, () -> Steps.since(app, from2).contains("closed TenderActivity"));
        // The printed output is passed as the assertion message so that a failure shows it.
        assertTrue(Steps.since(app, from2), Steps.since(app, from2).contains("page script onTXFailier(")
                && Steps.since(app, from2).contains("Transaction cancelled"));
        assertTrue(PinpadHost.lastCommand("sendCancel") != null);

        // The receipt screen: an approved receipt under its text, a declined one under DECLINED.
        Activity receipt = showReceipt(app, "{\"approved\":true,\"text\":\"APPROVED\",\"receipt\":\"STANDIN BANK\\nREF T200\"}");
        assertEquals("APPROVED", text(receipt, R.id.approved));
        assertEquals("STANDIN BANK\nREF T200", text(receipt, R.id.receipt_text));
        // A declined receipt shows DECLINED with the message in the receipt area instead of the
        // receipt text.
        receipt = showReceipt(app, "{\"approved\":false,\"message\":\"Card expired\",\"receipt\":\"STANDIN BANK\"}");
        assertEquals("DECLINED", text(receipt, R.id.approved));
        assertEquals("Card expired", text(receipt, R.id.receipt_text));
        // The PINpad name reported in the status survives the cancel and the receipt screens.
        assertEquals(RadioPinpad.SERIAL, WedgeAPI.GetWedgeAPI().status.pinpadName);
    }

    private static Activity showReceipt(QuestStart app, String json) throws Exception {
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
        // starts the screen.
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class)
                .putExtra("Receipt", json).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        app.settle(300);
        assertTrue(app.front() instanceof ReceiptActivity);
        return app.front();
    }

    /**
     * Returns "" instead of throwing when the screen has no view with that id.
     */
    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
