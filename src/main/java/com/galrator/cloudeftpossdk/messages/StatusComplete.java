/*
 * Gson model for a status reply. It adds command, subcommand, memory bank and approval to
 * Complete's fields, and memory bank is read from a JSON key containing a space.
 */
package com.galrator.cloudeftpossdk.messages;

import com.google.gson.annotations.SerializedName;

public class StatusComplete extends Complete {
    public String command;
    public String subcommand;

    @SerializedName("memory bank")
    public String memoryBank;

    public boolean approved;
}
