package com.galrator.cloudeftpossdk.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galrator.cloudeftpossdk.messages.ErrorResult.ErrorCode;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ErrorResult's table: code to description, description back to code, and the two-value form. */
@RunWith(RobolectricTestRunner.class)
public class ErrorResultTest {

    @Test
    public void everyCodeHasItsDescriptionAndBack() {
        Map<ErrorCode, String> table = new EnumMap<>(ErrorCode.class);
        table.put(ErrorCode.PINpadNotConnected, "PINpad is not connected");
        table.put(ErrorCode.PINpadNotReady, "PINpad is not ready");
        table.put(ErrorCode.BadArgs, "Some of the arguments supplied were invalid");
        table.put(ErrorCode.CannotFindPINpad, "Unable to find PINpad");
        table.put(ErrorCode.BluetoothDisabled, "Bluetooth is disabled");
        table.put(ErrorCode.NoNetwork, "Network access is disabled");
        table.put(ErrorCode.NoInternet, "Unable to contact host");
        table.put(ErrorCode.NoTransaction, "No transaction for the provided reference number");
        table.put(ErrorCode.NotPaired, "PINpad is not paired to device");
        table.put(ErrorCode.InvalidRefundPasscode, "The passcode provided was invalid");

        for (ErrorCode code : ErrorCode.values()) {
            ErrorResult byCode = new ErrorResult(code);
            assertSame(code, byCode.code);
            assertEquals(code.name(), table.get(code), byCode.description);

            ErrorResult byText = new ErrorResult(table.get(code));
            assertSame(code, byText.code);
            assertEquals(table.get(code), byText.description);
        }
    }

    @Test
    public void unknownTextGivesNoCodeAndTwoValuesAreKeptAsGiven() {
        // exact, case-sensitive match only
        assertNull(new ErrorResult("pinpad is not connected").code);
        assertNull(new ErrorResult("PINpad is not connected ").code);
        assertNull(new ErrorResult("").code);
        ErrorResult none = new ErrorResult((String) null);
        assertNull(none.code);
        assertNull(none.description);

        ErrorResult given = new ErrorResult(ErrorCode.BadArgs, "PINpad is not ready");
        assertSame(ErrorCode.BadArgs, given.code);
        assertEquals("PINpad is not ready", given.description);
        ErrorResult noCode = new ErrorResult(null, "PINpad is not ready");
        assertNull(noCode.code);
        assertEquals("PINpad is not ready", noCode.description);
    }
}
