package com.galrator.cloudeftpossdk.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The transaction and auth results the wedge scripts send, parsed through Gson as WedgeInterface.Complete
 * and WedgeAPI's auth callbacks parse them, and flattened by TransactionCompleted and AuthCompleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionCompletedTest {

    private static TransactionCompleted parse(String json) {
        return new TransactionCompleted(new Gson().fromJson(json, TransactionComplete.class));
    }

    @Test
    public void everyKeyReachesItsField() {
        TransactionCompleted tx = parse("{\"complete\":true,\"approved\":true,\"text\":\"APPROVED\",\"code\":\"00\","
                + "\"amount\":\"1250\",\"cashout\":\"2000\",\"tip\":\"150\",\"surcharge\":\"35\",\"reference\":\"REF1\","
                + "\"guid\":\"G-1\",\"date\":\"20240102030405\",\"settle date\":\"20240102\",\"stan\":\"000007\","
                + "\"caid\":\"CA9\",\"catid\":\"T9\",\"authorisation\":\"ABC123\",\"account\":\"CREDIT\","
                + "\"card name\":\"VISA\",\"truncated card number\":\"411111......1111\",\"receipt\":\"RECEIPT\","
                + "\"signature\":\"SIGN HERE\",\"receipt_url\":\"https://r/1\",\"BusinessABN\":\"12 345\","
                + "\"BusinessName\":\"Cabs\"}");

        assertTrue(tx.approved);
        assertEquals(1250, tx.amount);
        assertEquals(2000, tx.cashOut);
        assertEquals(150, tx.tipAmount);
        assertEquals(35, tx.surcharge);
        assertEquals("APPROVED", tx.responseText);
        assertEquals("00", tx.responseCode);
        assertEquals("REF1", tx.posReference);
        assertEquals("G-1", tx.guid);
        assertEquals("20240102030405", tx.dateTime);
        assertEquals("20240102", tx.settlementDate);
        assertEquals("000007", tx.STAN);
        assertEquals("CA9", tx.CAID);
        assertEquals("T9", tx.CATID);
        assertEquals("ABC123", tx.authID);
        assertEquals("CREDIT", tx.account);
        assertEquals("VISA", tx.cardName);
        assertEquals("411111......1111", tx.truncatedPAN);
        assertEquals("RECEIPT", tx.receipt);
        assertEquals("SIGN HERE", tx.signatureReceipt);
        assertEquals("https://r/1", tx.receiptURL);
        assertEquals("12 345", tx.businessABN);
        assertEquals("Cabs", tx.businessName);
    }

    @Test
    public void missingAmountsAreZeroAndMessageStandsInOnlyForAMissingText() {
        TransactionCompleted cancelled = parse("{\"complete\":false,\"approved\":false,"
                + "\"message\":\"Transaction cancelled\",\"reference\":\"REF2\"}");
        assertFalse(cancelled.approved);
        assertEquals(0, cancelled.amount);
        assertEquals(0, cancelled.cashOut);
        assertEquals(0, cancelled.tipAmount);
        assertEquals(0, cancelled.surcharge);
        assertEquals("Transaction cancelled", cancelled.responseText);

        assertEquals("", parse("{\"text\":\"\",\"message\":\"Transaction cancelled\"}").responseText);
        assertEquals("DECLINED", parse("{\"text\":\"DECLINED\",\"message\":\"Transaction cancelled\"}").responseText);
        assertNull(parse("{\"amount\":\"100\"}").responseText);
    }

    @Test
    public void authResultKeepsSuccessAndMapsTheMessageToACode() {
        Gson gson = new Gson();
        AuthCompleted refused = new AuthCompleted(gson.fromJson(
                "{\"success\":false,\"message\":\"The passcode provided was invalid\"}", AuthComplete.class));
        assertFalse(refused.authorised);
        assertSame(ErrorResult.ErrorCode.InvalidRefundPasscode, refused.error.code);
        assertEquals("The passcode provided was invalid", refused.error.description);

        AuthCompleted accepted = new AuthCompleted(gson.fromJson("{\"success\":true,\"message\":\"\"}", AuthComplete.class));
        assertTrue(accepted.authorised);
        assertNotNull(accepted.error);
        assertNull(accepted.error.code);
        assertEquals("", accepted.error.description);
    }
}
