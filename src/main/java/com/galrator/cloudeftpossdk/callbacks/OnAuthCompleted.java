/*
 * A callback with one method that receives an AuthCompleted message and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.AuthCompleted;

public interface OnAuthCompleted {
    void OnAuthComplete(AuthCompleted authCompleted);
}
