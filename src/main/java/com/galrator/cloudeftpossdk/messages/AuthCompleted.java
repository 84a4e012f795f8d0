/*
 * Turns an AuthComplete into an authorised flag and an ErrorResult. The ErrorResult is always
 * built from the message, even when authorisation succeeded.
 */
package com.galrator.cloudeftpossdk.messages;

public class AuthCompleted {
    public boolean authorised;
    public ErrorResult error;

    public AuthCompleted(AuthComplete authComplete) {
        error = new ErrorResult(authComplete.message);
        this.authorised = authComplete.success;
    }
}
