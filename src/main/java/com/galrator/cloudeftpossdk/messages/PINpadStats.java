package com.galrator.cloudeftpossdk.messages;

/**
 * The PINpad statistics read from a tallies result.
 */
public class PINpadStats {
    public String receipt;
}
