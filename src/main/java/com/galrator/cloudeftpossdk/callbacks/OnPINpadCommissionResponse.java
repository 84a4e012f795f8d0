/*
 * Takes the PINpadCommissionResponse that the app gives back through PINpadCommission.response.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.PINpadCommissionResponse;

public interface OnPINpadCommissionResponse {
    void CommissionResponse(PINpadCommissionResponse response);
}
