/*
 * A callback whose one method receives the TransactionCompleted result and an ErrorResult
 * together, in a single call.
 */
package com.galrator.cloudeftpossdk.callbacks;

import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.TransactionCompleted;

public interface OnTransactionCompleted {
    void OnComplete(TransactionCompleted transactionCompleted, ErrorResult error);
}
