/*
 * A callback with one method that receives a LoopBackTest result and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.LoopBackTest;

public interface OnLoopBackCompleted {
    void OnComplete(LoopBackTest loopBackTest);
}
