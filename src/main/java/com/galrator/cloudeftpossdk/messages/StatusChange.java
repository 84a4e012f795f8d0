/*
 * Snapshot of device state: connection, name, battery level, update, pairing, readiness and wake
 * flags, plus bank app identifiers keyed by string.
 */
package com.galrator.cloudeftpossdk.messages;

import java.util.HashMap;

public class StatusChange {
    public class BankApp {
        public String caid;
        public String catid;
        public String ppid;
        public String aiic;
    }

    public boolean connected;
    public String pinpadName;
    public int batteryLevel;
    public boolean updateAvailable;
    public boolean paired;
    public boolean ready;
    public boolean awake;
    /**
     * Nothing here initialises the map, so it stays null until it is assigned or filled by
     * parsing.
     */
    public HashMap<String, BankApp> pinpadBanks;
}
