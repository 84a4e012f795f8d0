/*
 * Builds the app-facing transaction result from a parsed TransactionComplete. String fields are
 * copied under new names, and amount, cashout, tip and surcharge are converted from strings to
 * ints. The response's code, text, message and receipt are read from its inherited Complete
 * fields. signaturePath and signatureBitmap are not set here and stay null.
 */
package com.galrator.cloudeftpossdk.messages;

import android.graphics.Bitmap;
import android.graphics.Path;

public class TransactionCompleted {
    public boolean approved;
    public String CAID;
    public String CATID;
    public int amount;
    public String receipt;
    public String posReference;
    public String dateTime;
    public String responseCode;
    public String responseText;
    public String account;
    public String authID;
    public int cashOut;
    public String settlementDate;
    public int surcharge;
    public int tipAmount;
    public String truncatedPAN;
    public String STAN;
    public String signatureReceipt;
    public Path signaturePath;
    public Bitmap signatureBitmap;
    public String guid;
    public String receiptURL;
    public String cardName;
    public String businessABN;
    public String businessName;

    /**
     * response must be non-null, because its fields are read directly with no check.
     */
    public TransactionCompleted(TransactionComplete response) {
        approved = response.approved;
        CAID = response.caid;
        CATID = response.catid;
        receipt = response.receipt;
        posReference = response.reference;
        dateTime = response.date;
        responseCode = response.code;
        responseText = response.text;
        account = response.account;
        authID = response.authorisation;
        settlementDate = response.settleDate;
        truncatedPAN = response.truncatedCardNumber;
        signatureReceipt = response.signature;
        STAN = response.stan;
        guid = response.guid;
        receiptURL = response.receipt_url;
        cardName = response.cardName;
        businessABN = response.businessABN;
        businessName = response.businessName;
        // Each amount is parsed only when present, so a missing value leaves the int at 0. Text
        // that is not a plain integer, such as "12.50" or an empty string, throws
        // NumberFormatException out of the constructor. For example, surcharge "150" becomes 150.
        if (response.surcharge != null) {
            surcharge = Integer.parseInt(response.surcharge);
        }

        if (response.amount != null) {
            amount = Integer.parseInt(response.amount);
        }

        if (response.cashout != null) {
            cashOut = Integer.parseInt(response.cashout);
        }

        if (response.tip != null) {
            tipAmount = Integer.parseInt(response.tip);
        }

        // Falls back to the inherited message only when text is absent, so a reply that carries
        // text keeps it even if message is also set.
        if (response.text == null) {
            if (response.message != null) {
                responseText = response.message;
            }
        }
    }
}
