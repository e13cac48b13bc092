package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.model.Channel;
import com.sendbird.android.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Stand-in for the SendBird chat SDK, which no registry serves: an in-process chat. Channels and
 * their messages are kept in memory for the life of the process; one user is logged in at a time,
 * and every message sent reaches the event handler, so a message sent by one member reaches the
 * screen of the other.
 */
public class SendBird {

    /**
     * Told of every message sent in the process, the logged-in user's own included, on the main
     * thread.
     */
    public interface EventHandler {
        void onMessageReceived(Channel channel, Message message);
    }

    private static final List<Channel> sChannels = new ArrayList<Channel>();
    private static String sUserId;
    private static EventHandler sEventHandler;

    /**
     * Nothing to reach: all the chat lives in this process, so the context and app id are not
     * needed.
     */
    public static void init(Context context, String appId) {
    }

    /**
     * The nickname is what other clients would show; nothing in process shows it.
     */
    public static synchronized void login(String userId, String nickname) {
        sUserId = userId;
    }

    public static synchronized String getUserId() {
        return sUserId;
    }

    public static ChannelListQuery queryChannelList() {
        return new ChannelListQuery();
    }

    /**
     * The channels the logged-in user is a member of, or null when nobody is logged in.
     */
    static synchronized List<Channel> getChannels() {
        if (sUserId == null) {
            return null;
        }
        List<Channel> channels = new ArrayList<Channel>();
        for (Channel channel : sChannels) {
            if (channel.getMembers().contains(sUserId)) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * The conversation of the logged-in user with the other user, created on first use.
     */
    public static synchronized Channel openChannel(String otherUserId) {
        for (Channel channel : sChannels) {
            if (channel.getMembers().contains(sUserId) && channel.getMembers().contains(otherUserId)) {
                return channel;
            }
        }
        Channel channel = new Channel(String.valueOf(sChannels.size() + 1), Arrays.asList(sUserId, otherUserId));
        sChannels.add(channel);
        return channel;
    }

    /**
     * Adds the text to the channel as sent by the logged-in user now, then tells the event handler.
     */
    public static void send(final Channel channel, String text) {
        final Message message = new Message(getUserId(), text, System.currentTimeMillis());
        channel.add(message);

        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                EventHandler handler = sEventHandler;
                if (handler != null) {
                    handler.onMessageReceived(channel, message);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    /**
     * One handler at a time; null stops the calls.
     */
    public static void setEventHandler(EventHandler handler) {
        sEventHandler = handler;
    }
}
