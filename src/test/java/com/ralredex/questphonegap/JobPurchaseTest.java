/*
 * Runs MakePurchase to three outcomes: an SDK error before pairing, an approval and a decline.
 * Each time it reads the JSON object handed to the page's onTXSuccess or onTXFailier through
 * pageArgument. A printer is selected and the PINpad paired between the first and second purchase,
 * which is why the first fails as not connected. Printing is measured as the growth of the printed
 * text across each call. The last part calls the plugin's private date and line-break helpers by
 * reflection, pinning the formats the answers rely on.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.lacks;
import static com.ralredex.questphonegap.JobSteps.pageArgument;
import static com.ralredex.questphonegap.JobSteps.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import start.QuestStart;
import standin.Printer;

/** Job 5: MakePurchase answers the page with onTXSuccess or onTXFailier and prints the receipt on request. */
@RunWith(RobolectricTestRunner.class)
public class JobPurchaseTest {

    /**
     * The failure callback's opening, matched as a prefix because its argument, a JSON object,
     * varies.
     */
    private static final String FAILED = "  page script onTXFailier(";
    /**
     * Four digits, then dash-separated two-digit pairs, a space and colon-separated two-digit
     * pairs: the dateTime shape the page receives.
     */
    private static final String DATE_TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    @Test
    public void answersThePageInItsShapesAndPrints() throws Exception {
        QuestStart app = JobSteps.boot();
        expect(app, "InitQuestSDK", "{}", "  page script onSuccessInitQuestSDK();\n");

        // An SDK error: every field present and empty, the error's description as the text.
        String out = expect(app, "MakePurchase", "{\"amount\":1250,\"txnID\":\"T099\",\"receiptPrint\":false}", FAILED);
        JSONObject failed = pageArgument(out, "onTXFailier");
        // The SDK-error answer has every field present and empty, with the error's description as
        // responseText. Comparing toString also pins this key order.
        assertEquals("{\"CAID\":\"\",\"CATID\":\"\",\"receipt\":\"\",\"responseCode\":\"\",\"STAN\":\"\",\"signatureReceipt\":\"\","
                + "\"cardName\":\"\",\"dateTime\":\"\",\"responseText\":\"PINpad is not connected\"}", failed.toString());

        run(app, "SelectPrinter", "{}");
        expect(app, "tap", Printer.NAME, "  toast Connected to " + Printer.NAME + "\n");
        JobSteps.pair(app);

        // Recording the printed length first lets only this purchase's printing be compared.
        int printed = Printer.printedText().length();
        // Amount 1300 is approved, and receiptPrint true makes it print as well as answer the
        // page.
        out = expect(app, "MakePurchase", "{\"amount\":1300,\"txnID\":\"T100\",\"receiptPrint\":true}",
                "  started TenderActivity\n", "  page script onTXSuccess(", "  printed ");
        JSONObject approved = pageArgument(out, "onTXSuccess");
        assertEquals("Success", approved.getString("responseCode"));
        assertEquals("APPROVED", approved.getString("responseText"));
        assertTrue(approved.toString(), approved.getString("authID").length() > 0 && approved.getString("guid").length() > 0);
        assertTrue(approved.getString("dateTime"), approved.getString("dateTime").matches(DATE_TIME));
        String receipt = approved.getString("receipt");
        // The receipt reaches the page with line breaks as #NEWLINE# markers, while the printer
        // gets real newlines. Replacing the markers therefore reproduces exactly what was printed.
        assertFalse(receipt, receipt.contains("\n"));
        assertTrue(receipt, receipt.contains("#NEWLINE#REF T100#NEWLINE#APPROVED"));
        assertEquals(receipt.replace("#NEWLINE#", "\n"), Printer.printedText().substring(printed));

        printed = Printer.printedText().length();
        // Amount 1251 is declined with code 51. Even with receiptPrint true nothing is printed,
        // and the answer has no authID or guid.
        out = expect(app, "MakePurchase", "{\"amount\":1251,\"txnID\":\"T101\",\"receiptPrint\":true}", FAILED);
        lacks(out, "onTXSuccess");
        JSONObject declined = pageArgument(out, "onTXFailier");
        assertEquals("51", declined.getString("responseCode"));
        assertEquals("DECLINED", declined.getString("responseText"));
        assertTrue(declined.getString("receipt").contains("#NEWLINE#REF T101#NEWLINE#DECLINED 51"));
        assertTrue(declined.getString("dateTime").matches(DATE_TIME));
        assertFalse(declined.toString(), declined.has("authID") || declined.has("guid"));
        assertEquals("declined receipts are not printed", printed, Printer.printedText().length());

        // The rules the answers rest on: the host's dates as the page reads them, line breaks as markers.
        Object plugin = QuestPhonegapPlugin.cordovaWebView.pluginManager.getPlugin("QuestPhonegapPlugin");
        // Fourteen digits become the spaced form: 20151118025125 splits into 2015-11-18 and
        // 02:51:25.
        assertEquals("2015-11-18 02:51:25", date(plugin, "20151118025125"));
        // Empty, blank, another format and null each give "", so a missing or unreadable host date
        // reaches the page as an empty string.
        assertEquals("", date(plugin, ""));
        assertEquals("", date(plugin, "   "));
        assertEquals("", date(plugin, "18/11/2015"));
        assertEquals("", date(plugin, null));
        // Every newline, trailing ones included, becomes a marker; null gives "" instead of
        // failing.
        assertEquals("A#NEWLINE#B#NEWLINE#", call(plugin, "fixJSON", "A\nB\n"));
        assertEquals("", call(plugin, "fixJSON", null));
    }

    /**
     * Reaches the plugin's private date formatter by name, with the same String argument shape as
     * call.
     */
    private static String date(Object plugin, String date) {
        return call(plugin, "formatTXQuestDateTimeiOSWay", date);
    }

    /**
     * Invokes a one-String instance method by name. The argument is typed as String, so null can
     * be passed.
     */
    private static String call(Object plugin, String method, String argument) {
        return ReflectionHelpers.callInstanceMethod(plugin, method, ClassParameter.from(String.class, argument));
    }
}
