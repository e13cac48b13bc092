/*
 * Holds one chat message: its text, whether the local user sent it, and a time in epoch
 * milliseconds, which the two-argument constructor takes from the current clock.
 */
package com.oblatia.laputasuegra.activity.Chat;

import java.util.Date;

public class ChatMessage {

    public String body;
    public transient boolean isMine;
    public long dateStamp;

    public ChatMessage(String messageString, boolean isMine, long date) {
        this.body = messageString;
        this.isMine = isMine;
        this.dateStamp = date;
    }

    public ChatMessage(String messageString, boolean isMine) {
        this.body = messageString;
        this.isMine = isMine;
        this.dateStamp = new Date().getTime();
    }
}
