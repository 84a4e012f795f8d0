/*
 * Gson model of a transaction reply, extending Complete with card, amount, host and terminal
 * fields. Apart from approved, every value arrives as a string, including amount, cashout, tip and
 * surcharge; TransactionCompleted parses those four to int. Keys with spaces or capitals, such as
 * "track 2 data" or "BusinessABN", are bound through SerializedName. Unannotated fields use the
 * field name itself as the JSON key.
 */
package com.galrator.cloudeftpossdk.messages;

import com.google.gson.annotations.SerializedName;

public class TransactionComplete extends Complete {
    public String command;
    public boolean approved;
    public String account;
    public String expiry;
    public String authorisation;
    @SerializedName("track 2 data")
    public String track2Data;
    @SerializedName("track 2 length")
    public String track2Length;
    @SerializedName("track 2 lrc")
    public String track2Lrc;
    @SerializedName("truncated card number")
    public String truncatedCardNumber;
    public String psc;
    public String route;
    public String date;
    public String stan;
    public String guid;
    /**
     * Has no SerializedName, so the JSON key is exactly receipt_url.
     */
    public String receipt_url;
    public String signature;
    public String incomplete;
    public String pending;
    @SerializedName("BusinessABN")
    public String businessABN;
    @SerializedName("BusinessName")
    public String businessName;

    @SerializedName("card type")
    public String cardType;

    @SerializedName("card name")
    public String cardName;

    @SerializedName("card entry")
    public String cardEntry;

    @SerializedName("requested amount")
    public String requestedAmount;

    @SerializedName("settle date")
    public String settleDate;

    @SerializedName("transaction time")
    public String transactionTime;

    public String type;
    public String caid;
    public String catid;
    /**
     * Amounts stay strings here. A non-numeric value makes Integer.parseInt in
     * TransactionCompleted throw NumberFormatException.
     */
    public String amount;
    public String cashout;
    public String tip;
    public String surcharge;
    public String agc;
    public String aiic;
    public String subcommand;
    public String training;
    public String reference;
    @SerializedName("host code")
    public String hostCode;
    @SerializedName("memory bank")
    public String memoryBank;
    @SerializedName("offline response code")
    public String offlineResponseCode;
    public String additional;
}
