/*
 * A callback with one method that receives SignaturePromptData and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.SignaturePromptData;

public interface OnSignaturePrompt {
    void OnCustomSignaturePrompt(SignaturePromptData signaturePromptData);
}
