/*
 * Wraps one display text string that is set when the object is built.
 */
package com.galrator.cloudeftpossdk.messages;

public class DisplayData {
    public String displayData;

    public DisplayData(String data){
        displayData = data;
    }
}
