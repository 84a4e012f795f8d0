/*
 * The terminal details the app returns for a PINpad: its TerminalName, CATID and CAID, all as
 * strings.
 */
package com.galrator.cloudeftpossdk.messages;

public class PINpadCommissionResponse {
    public String TerminalName;
    public String CATID;
    public String CAID;
}
