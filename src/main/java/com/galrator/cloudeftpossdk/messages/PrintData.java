/*
 * Carries receipt text together with a type string, both set directly.
 */
package com.galrator.cloudeftpossdk.messages;

public class PrintData {
    public String receipt;
    public String type;
}
