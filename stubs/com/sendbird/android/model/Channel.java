package com.sendbird.android.model;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the SendBird chat SDK's channel, which no registry serves: a conversation kept in
 * memory, with its member user ids and its messages in the order they were sent.
 */
public class Channel {

    private final String mId;
    private final List<String> mMembers;
    private final List<Message> mMessages = new ArrayList<Message>();

    public Channel(String id, List<String> members) {
        mId = id;
        mMembers = members;
    }

    public String getId() {
        return mId;
    }

    public List<String> getMembers() {
        return mMembers;
    }

    /**
     * A copy, oldest first.
     */
    public synchronized List<Message> getMessages() {
        return new ArrayList<Message>(mMessages);
    }

    public synchronized void add(Message message) {
        mMessages.add(message);
    }
}
