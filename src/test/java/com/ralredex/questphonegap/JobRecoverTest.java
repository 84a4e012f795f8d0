/*
 * Makes one approved and one declined purchase, then recovers each by reference and checks the
 * page gets the same outcome again. The approval saved from MakePurchase is the yardstick: the
 * recovered guid, receipt and dateTime must equal it. An unknown reference fails with a fixed
 * answer of empty fields. InitializeAndRecoverTX takes session fields and then recovers through
 * the same TransactionRecovery step.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.pageArgument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;

/** Job 6: RecoverTX and InitializeAndRecoverTX give the page the outcome of an earlier purchase. */
@RunWith(RobolectricTestRunner.class)
public class JobRecoverTest {

    private static final String SUCCESS = "  page script onTXSuccess(";
    private static final String FAILED = "  page script onTXFailier(";

    @Test
    public void recoversEarlierPurchases() throws Exception {
        QuestStart app = JobSteps.boot();
        JobSteps.pair(app);
        // This approval's fields are kept to compare against both recoveries below.
        String out = expect(app, "MakePurchase", "{\"amount\":1300,\"txnID\":\"T300\",\"receiptPrint\":false}", SUCCESS);
        JSONObject approved = pageArgument(out, "onTXSuccess");
        expect(app, "MakePurchase", "{\"amount\":1251,\"txnID\":\"T301\",\"receiptPrint\":false}", FAILED);

        out = expect(app, "RecoverTX", "{\"txUID\":\"T300\",\"amount\":1300}",
                " success OK\n", "  started TransactionRecovery\n", "  toast APPROVED\n", SUCCESS);
        JSONObject recovered = pageArgument(out, "onTXSuccess");
        // The recovered approval keeps the original guid, receipt and dateTime, but its
        // responseCode is "00" and not the "Success" a fresh purchase reports.
        assertEquals(approved.getString("guid"), recovered.getString("guid"));
        assertEquals(approved.getString("receipt"), recovered.getString("receipt"));
        assertEquals(approved.getString("dateTime"), recovered.getString("dateTime"));
        assertEquals("00", recovered.getString("responseCode"));
        // Recover mode is off again once the recovery has answered the page.
        assertFalse(QuestPhonegapPlugin.isTXRecoverMode);

        // A declined purchase recovers as a failure with its original code, 51.
        out = expect(app, "RecoverTX", "{\"txUID\":\"T301\",\"amount\":1251}", "  toast DECLINED\n", FAILED);
        assertEquals("51", pageArgument(out, "onTXFailier").getString("responseCode"));

        // For an unknown reference the answer lists responseText before dateTime and cardName, an
        // order that differs from MakePurchase's SDK-error answer.
        out = expect(app, "RecoverTX", "{\"txUID\":\"T999\",\"amount\":1300}",
                "  toast No transaction for the provided reference number\n", FAILED);
        assertEquals("{\"CAID\":\"\",\"CATID\":\"\",\"receipt\":\"\",\"responseCode\":\"\",\"STAN\":\"\",\"signatureReceipt\":\"\","
                + "\"responseText\":\"No transaction for the provided reference number\",\"dateTime\":\"\",\"cardName\":\"\"}",
                pageArgument(out, "onTXFailier").toString());

        // Session fields come in with lastTXID, and the recovery of T300 returns the same guid as
        // the original approval.
        out = expect(app, "InitializeAndRecoverTX", "{\"lastTXID\":\"T300\",\"amount\":1300,\"sdkEmail\":\"driver@example.com\","
                + "\"sdkPWD\":\"pw\",\"posName\":\"Cab 7\",\"isAuthorised\":true,\"receiptFooter\":\"Thanks\"}",
                "  started TransactionRecovery\n", SUCCESS);
        assertEquals(approved.getString("guid"), pageArgument(out, "onTXSuccess").getString("guid"));
    }
}
