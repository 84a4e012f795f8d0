/*
 * A callback with one method that receives DisplayData and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.DisplayData;

public interface OnDisplayUpdate {
    void OnDisplay(DisplayData displayData);
}
