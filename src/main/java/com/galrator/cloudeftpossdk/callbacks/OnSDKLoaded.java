/*
 * A callback with one method that takes no arguments and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

public interface OnSDKLoaded {
    void OnSDKLoaded();
}
