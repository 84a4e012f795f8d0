/*
 * Holds signature prompt text and its response keys. It keeps the caller's keys array itself
 * rather than a copy.
 */
package com.galrator.cloudeftpossdk.messages;

public class SignaturePromptData {
    public String signaturePromptData;
    public String[] keys;

    public SignaturePromptData(String data, String[] inputKeys) {
        signaturePromptData = data;
        keys = inputKeys;
    }
}
