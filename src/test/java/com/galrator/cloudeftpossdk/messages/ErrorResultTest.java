package com.galrator.cloudeftpossdk.messages;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ErrorResult's lookup of a description back to its code: an exact match only. */
@RunWith(RobolectricTestRunner.class)
public class ErrorResultTest {

    @Test
    public void unknownTextGivesNoCode() {
        // exact, case-sensitive match only
        assertNull(new ErrorResult("pinpad is not connected").code);
        assertNull(new ErrorResult("PINpad is not connected ").code);
        assertNull(new ErrorResult("").code);
        ErrorResult none = new ErrorResult((String) null);
        assertNull(none.code);
        assertNull(none.description);
    }
}
