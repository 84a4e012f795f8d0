/*
 * A callback with one method that receives a TmsUpdate message and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.TmsUpdate;

public interface OnTmsUpdate {
    void OnUpdate(TmsUpdate update);
}
