package com.sendbird.android.model;

/*
 * Stand-in for the SendBird chat SDK's message, which no registry serves: a text, its sender's
 * user id and when it was sent (milliseconds since the epoch).
 */
public class Message {

    private final String mSenderId;
    private final String mText;
    private final long mTimestamp;

    public Message(String senderId, String text, long timestamp) {
        mSenderId = senderId;
        mText = text;
        mTimestamp = timestamp;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public String getText() {
        return mText;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
