package com.sendbird.android;

import com.sendbird.android.model.Channel;

import java.util.Collection;
import java.util.List;

/*
 * Stand-in for the SendBird chat SDK's channel list query, which no registry serves: answers the
 * in-process channels the logged-in user is a member of.
 */
public class ChannelListQuery {

    public interface ChannelListQueryResult {
        void onResult(Collection<Channel> channels);

        void onError(Exception e);
    }

    ChannelListQuery() {
    }

    /**
     * Answers at once, on the calling thread; an error when nobody is logged in.
     */
    public void next(ChannelListQueryResult result) {
        List<Channel> channels = SendBird.getChannels();
        if (channels == null) {
            result.onError(new Exception("Not logged in"));
        } else {
            result.onResult(channels);
        }
    }
}
