/*
 * Gson model for a task reply that carries an array of per-step Result records on top of
 * Complete's fields.
 */
package com.galrator.cloudeftpossdk.messages;

import com.google.gson.annotations.SerializedName;

public class TaskComplete extends Complete {
    public class Result {
        public String command;
        /**
         * This key and "memory bank" are mapped by SerializedName; the other Result fields use
         * their own names as JSON keys.
         */
        @SerializedName("subcommand")
        public String subCommand;
        public String text;
        public String code;
        public boolean success;
        public String caid;
        public String catid;
        @SerializedName("memory bank")
        public String memoryBank;
        public String aiic;
        public String receipt;
    }

    /**
     * Stays null when the reply has no results key, so callers must check it before iterating.
     */
    public Result[] results;
}
