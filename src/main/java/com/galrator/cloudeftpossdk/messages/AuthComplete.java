/*
 * Holds the message text and success flag of an authorisation reply.
 */
package com.galrator.cloudeftpossdk.messages;

public class AuthComplete {
    public String message;
    public boolean success;
}
