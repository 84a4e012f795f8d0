/*
 * A callback with one method that receives each StatusChange passed to it.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.StatusChange;

public interface OnStatus {
    void OnStatusChanged(StatusChange statusChange);
}
