/*
 * A callback whose one method receives a result as a single JSON string.
 */
package com.galrator.cloudeftpossdk.callbacks;

public interface OnComplete {
    void OnComplete(String jsonResult);
}
