/*
 * Carries four strings for an update notice (updating, message, state and completion), assigned in
 * constructor argument order.
 */
package com.galrator.cloudeftpossdk.messages;

public class TmsUpdate {
    public String mUpdating;
    public String mMessage;
    public String mState;
    public String mCompletion;

    public TmsUpdate(String updating, String message, String state, String completion) {
        mUpdating = updating;
        mMessage = message;
        mState = state;
        mCompletion = completion;
    }
}
