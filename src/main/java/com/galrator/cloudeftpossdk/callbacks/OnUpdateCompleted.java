/*
 * A callback with one method that receives an UpdateCompleted, a message with no fields.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.UpdateCompleted;

public interface OnUpdateCompleted {
    void OnUpdateComplete(UpdateCompleted updateCompleted);
}
