/*
 * Holds prompt text, whether input is required, and the keys offered. It keeps the caller's keys
 * array itself rather than a copy.
 */
package com.galrator.cloudeftpossdk.messages;

public class PromptData {
    public String promptData;
    public String[] keys;
    public boolean inputRequired;

    public PromptData(String data, boolean inputReq, String[] inputKeys) {
        promptData = data;
        inputRequired = inputReq;
        keys = inputKeys;
    }
}
