/*
 * Gson model for a loopback test reply. It adds the payload, its length and a set of send, receive
 * and line-error counters to the fields inherited from Complete. Every counter arrives as a string
 * under a JSON key containing spaces, which SerializedName maps to the field. Fields without the
 * annotation use their own name as the key.
 */
package com.galrator.cloudeftpossdk.messages;

import com.google.gson.annotations.SerializedName;

public class LoopBackTest extends Complete {
    public String data;
    public String length;
    @SerializedName("send ok")
    public String sendOk;
    @SerializedName("send nak")
    public String sendNak;
    @SerializedName("send abort")
    public String sendAbort;
    @SerializedName("receive ok")
    public String receiveOk;
    @SerializedName("receive nak")
    public String receiveNak;
    @SerializedName("receive ack timeout")
    public String receiveAckTimeout;
    @SerializedName("receive crc")
    public String receiveCrc;
    @SerializedName("receive timeout")
    public String receiveTimeout;
    @SerializedName("overrun errors")
    public String overrunErros;
    @SerializedName("parity errors")
    public String parityErrors;
    @SerializedName("framing errors")
    public String framingErrors;
    @SerializedName("fifo errors")
    public String fifoErrors;
    @SerializedName("transmit cts errors")
    public String transmitCtsErrors;
}
