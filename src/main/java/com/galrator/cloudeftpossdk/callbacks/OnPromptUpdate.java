/*
 * A callback with one method that receives PromptData and returns nothing.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.PromptData;

public interface OnPromptUpdate {
    void OnPromptData(PromptData promptData);
}
