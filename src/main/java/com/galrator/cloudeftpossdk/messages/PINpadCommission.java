package com.galrator.cloudeftpossdk.messages;

import com.galrator.cloudeftpossdk.callbacks.OnPINpadCommissionResponse;

/**
 * A request for the terminal details of a PINpad; the app answers through response.
 */
public class PINpadCommission {
    public String SerialNumber;
    public OnPINpadCommissionResponse response;
}
