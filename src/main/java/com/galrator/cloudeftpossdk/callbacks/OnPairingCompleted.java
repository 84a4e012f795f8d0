/*
 * A callback with one method that receives a PairingCompleted message and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.PairingCompleted;

public interface OnPairingCompleted {
    void OnComplete(PairingCompleted pairingCompleted);
}
