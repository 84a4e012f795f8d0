/*
 * Pairs an ErrorCode with a readable description, filling in whichever side the caller leaves out
 * from one static table of codes and texts. Building from a code looks up its text. Building from
 * text scans the table for an entry with exactly that text. The two-argument constructor sets both
 * values without checking that they agree.
 */
package com.galrator.cloudeftpossdk.messages;

import java.util.HashMap;
import java.util.Iterator;

public class ErrorResult {

    public enum ErrorCode {
        PINpadNotConnected,
        BadArgs,
        CannotFindPINpad,
        BluetoothDisabled,
        NoNetwork,
        NoInternet,
        NoTransaction,
        NotPaired,
        InvalidRefundPasscode,
        PINpadNotReady
    }

    public ErrorResult(ErrorCode errorCode){
        code = errorCode;
        description = lookup(code);
    }

    /**
     * The code is found only by exact, case-sensitive text match. Text that is not in the table,
     * or null text, leaves code null; for example "Unable to find PINpad" gives CannotFindPINpad,
     * while "unable to find pinpad" gives null.
     */
    public ErrorResult(String Description){
        description = Description;
        code = reverseLookup(Description);
    }

    public ErrorResult(ErrorCode code, String description) {
        this.code = code;
        this.description = description;
    }

    public ErrorCode code;
    public String description;

    /**
     * Each of the ten ErrorCode constants gets exactly one entry, filled once by the static block
     * below. All the descriptions differ, so the reverse lookup is unambiguous.
     */
    private static HashMap<ErrorCode, String> errorCodeStringHashMap = new HashMap<>();

    static {
        errorCodeStringHashMap.put(ErrorCode.PINpadNotConnected, "PINpad is not connected");
        errorCodeStringHashMap.put(ErrorCode.PINpadNotReady, "PINpad is not ready");
        errorCodeStringHashMap.put(ErrorCode.BadArgs, "Some of the arguments supplied were invalid");
        errorCodeStringHashMap.put(ErrorCode.CannotFindPINpad, "Unable to find PINpad");
        errorCodeStringHashMap.put(ErrorCode.BluetoothDisabled, "Bluetooth is disabled");
        errorCodeStringHashMap.put(ErrorCode.NoNetwork, "Network access is disabled");
        errorCodeStringHashMap.put(ErrorCode.NoInternet, "Unable to contact host");
        errorCodeStringHashMap.put(ErrorCode.NoTransaction, "No transaction for the provided reference number");
        errorCodeStringHashMap.put(ErrorCode.NotPaired, "PINpad is not paired to device");
        errorCodeStringHashMap.put(ErrorCode.InvalidRefundPasscode, "The passcode provided was invalid");
    }

    /**
     * Returns an empty string instead of null for a code with no entry, including a null code.
     * reverseLookup relies on this to call equals without a null check.
     */
    private String lookup(ErrorCode code) {
        String ret = errorCodeStringHashMap.get(code);
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * Scans all the entries in turn. Because each description is distinct, at most one code can
     * match, so stopping at the first match loses nothing.
     */
    private ErrorCode reverseLookup(String text) {
        ErrorCode ret = null;
        Iterator<ErrorCode> it = errorCodeStringHashMap.keySet().iterator();
        while (it.hasNext()) {
            ErrorCode code = it.next();
            String value = lookup(code);
            // text may be null here; equals then returns false, so the result stays null.
            if (value.equals(text)) {
                ret = code;
                break;
            }
        }
        return ret;
    }
}
