/*
 * Plain mutable holder for the settings of a transaction request: type, integer amounts, POS
 * reference and data, notes, refund verification and GPS options. Nothing here validates the
 * values or sets defaults.
 */
package com.galrator.cloudeftpossdk.messages;

import com.galrator.cloudeftpossdk.CloudEftposSDK;

public class TransactionRequest {
    public CloudEftposSDK.TransactionType transactionType;
    public int amount;
    public int cashOut;
    public int tipAmount;
    public String posReference;
    public String posData1;
    public String posData2;
    public boolean autoGpsLocation;
    public String posNotes;
    public boolean verifyRefund;
    public String gpsLocation;
}
