/*
 * Runs purchases whose amounts, from 10001 to 10005, each bring up the signature question, and
 * checks that a slip is printed. Each purchase is settled differently: Yes approves and No fails
 * with code 05. Signing on screen approves and sends a PNG to PinpadHost, while cancelling that
 * screen fails as cancelled. The page's SignatureResponse yes also approves. A printer is selected
 * and the PINpad paired first, because the slip needs the printer.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.pageArgument;
import static com.ralredex.questphonegap.JobSteps.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;
import standin.PinpadHost;
import standin.Printer;

/** Job 5, signed purchases: the slip is printed, the operator's choice or the page's SignatureResponse decides. */
@RunWith(RobolectricTestRunner.class)
public class JobSignatureTest {

    /**
     * The dialog's title, message and three buttons plus the on-screen option, as one line; each
     * purchase must show it.
     */
    private static final String MATCH =
            "  dialog Does the signature match?: Does the signature match? | Yes | No | Cancel | Sign on Screen\n";

    private static final String SUCCESS = "  page script onTXSuccess(";
    private static final String FAILED = "  page script onTXFailier(";

    @Test
    public void asksWhetherTheSignatureMatches() throws Exception {
        QuestStart app = JobSteps.boot();
        run(app, "SelectPrinter", "{}");
        expect(app, "tap", Printer.NAME, "  toast Connected to " + Printer.NAME + "\n");
        JobSteps.pair(app);

        int printed = Printer.printedText().length();
        // receiptPrint is false, yet a slip is printed, carrying the reference and SIGNATURE
        // REQUIRED.
        expect(app, "MakePurchase", "{\"amount\":10001,\"txnID\":\"T201\",\"receiptPrint\":false}", MATCH, "  printed ");
        String slip = Printer.printedText().substring(printed);
        assertTrue(slip, slip.contains("REF T201\nSIGNATURE REQUIRED\n"));
        // Tapping Yes approves, and the answer reads responseCode Success like an unsigned
        // approval.
        assertEquals("Success", pageArgument(expect(app, "tap", "Yes", SUCCESS), "onTXSuccess").getString("responseCode"));

        expect(app, "MakePurchase", "{\"amount\":10002,\"txnID\":\"T202\",\"receiptPrint\":false}", MATCH);
        // Tapping No fails the purchase, with responseCode 05 on the page.
        assertEquals("05", pageArgument(expect(app, "tap", "No", FAILED), "onTXFailier").getString("responseCode"));

        expect(app, "MakePurchase", "{\"amount\":10003,\"txnID\":\"T203\",\"receiptPrint\":false}", MATCH);
        expect(app, "tap", "Sign on Screen", "  screen CaptureSignature: ");
        // A stroke is drawn before Accept, so there is a signature image to send to the PINpad.
        run(app, "stroke", "");
        assertEquals("Success", pageArgument(expect(app, "tap", "Accept", SUCCESS), "onTXSuccess").getString("responseCode"));
        assertNotNull("signature sent", PinpadHost.signaturePng());

        // Cancelling the signature screen ends the transaction as cancelled.
        expect(app, "MakePurchase", "{\"amount\":10005,\"txnID\":\"T205\",\"receiptPrint\":false}", MATCH);
        expect(app, "tap", "Sign on Screen", "  screen CaptureSignature: ");
        // Cancel on the capture screen ends the purchase as cancelled, not declined, and
        // responseText says so.
        assertEquals("Transaction cancelled", pageArgument(expect(app, "tap", "Cancel", FAILED), "onTXFailier").getString("responseText"));

        expect(app, "MakePurchase", "{\"amount\":10004,\"txnID\":\"T204\",\"receiptPrint\":false}", MATCH);
        // The page answers the question itself, so approval comes without a tap on the dialog.
        String out = expect(app, "SignatureResponse", "{\"action\":\"yes\"}", SUCCESS);
        assertEquals("Success", pageArgument(out, "onTXSuccess").getString("responseCode"));
    }
}
