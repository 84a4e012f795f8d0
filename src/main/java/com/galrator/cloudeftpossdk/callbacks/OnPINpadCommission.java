/*
 * Receives a PINpadCommission request, which the app answers through that request's response
 * callback.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.PINpadCommission;

public interface OnPINpadCommission {
    void OnCommission(PINpadCommission commission);
}
