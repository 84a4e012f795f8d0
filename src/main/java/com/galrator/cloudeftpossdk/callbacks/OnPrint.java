/*
 * A callback with one method that receives PrintData and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.PrintData;

public interface OnPrint {
    void OnPrintCallback(PrintData printData);
}
