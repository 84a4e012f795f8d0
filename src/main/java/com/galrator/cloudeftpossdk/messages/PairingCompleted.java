/*
 * The no-argument constructor leaves errorCode null; the other builds an ErrorResult from the
 * given error text.
 */
package com.galrator.cloudeftpossdk.messages;

public class PairingCompleted {
    public ErrorResult errorCode;

    public PairingCompleted() {
        errorCode = null;
    }

    public PairingCompleted(String error) {
        errorCode = new ErrorResult(error);
    }
}
