package com.galrator.cloudeftpossdk.messages;

/**
 * Fields every result from the wedge scripts carries; Gson fills them, and the subclasses add
 * their own.
 */
public class Complete {
    public boolean complete;
    public String text;
    public String message;
    public String code;
    public String receipt;
}
