/*
 * Checks how JSON parsed by Gson is flattened into result objects. TransactionCompleted turns
 * absent amounts into zero. It takes the message as the response text only when the text key is
 * absent. AuthCompleted keeps the success flag and builds an ErrorResult whose code is found from
 * the message. Since every input goes through Gson first, missing keys reach the constructors as
 * Gson's defaults.
 */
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

    /**
     * A fresh Gson parses into TransactionComplete, and the result is wrapped, so each case goes
     * through the same two steps.
     */
    private static TransactionCompleted parse(String json) {
        return new TransactionCompleted(new Gson().fromJson(json, TransactionComplete.class));
    }

    @Test
    public void missingAmountsAreZeroAndMessageStandsInOnlyForAMissingText() {
        // No amount keys are present here, and each of the four amounts reads 0 instead of
        // failing. With no text key, responseText falls back to the message.
        TransactionCompleted cancelled = parse("{\"complete\":false,\"approved\":false,"
                + "\"message\":\"Transaction cancelled\",\"reference\":\"REF2\"}");
        assertFalse(cancelled.approved);
        assertEquals(0, cancelled.amount);
        assertEquals(0, cancelled.cashOut);
        assertEquals(0, cancelled.tipAmount);
        assertEquals(0, cancelled.surcharge);
        assertEquals("Transaction cancelled", cancelled.responseText);

        // An empty text is kept as "" and not replaced, so the fallback depends on text being
        // absent (null), not empty. With neither key present, responseText is null.
        assertEquals("", parse("{\"text\":\"\",\"message\":\"Transaction cancelled\"}").responseText);
        assertEquals("DECLINED", parse("{\"text\":\"DECLINED\",\"message\":\"Transaction cancelled\"}").responseText);
        assertNull(parse("{\"amount\":\"100\"}").responseText);
    }

    @Test
    public void authResultKeepsSuccessAndMapsTheMessageToACode() {
        Gson gson = new Gson();
        // This message matches InvalidRefundPasscode's description exactly, so the code is found.
        // An empty message still yields a non-null error, with no code and "" as its description.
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
