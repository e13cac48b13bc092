/*
 * Shows and sends the messages between the current wedding user and the member whose id comes in
 * the intent, over a SendBird channel. onWeddingLoaded logs the user into chat, opens the channel,
 * copies its stored messages into mMessages and installs a handler that appends each new message
 * of that channel; onPause removes the handler. The send button only hands text to SendBird. Each
 * message becomes a ChatMessage that records whether the current user sent it, which the adapter
 * uses to choose the side and the colour.
 */
package com.oblatia.laputasuegra.activity.Chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.sendbird.android.SendBird;
import com.sendbird.android.model.Channel;
import com.sendbird.android.model.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The conversation of the current wedding user with one other member. Chat ids are WeddingUser
 * objectIds.
 */
public class ChatActivity extends WeddingActivity {

    /**
     * The other member's id, read from the intent under ChatListActivity's key.
     */
    private String receiverId;
    /**
     * Null until onWeddingLoaded opens it, so a tap on send does nothing before then.
     */
    private Channel mChannel;
    /**
     * Shared by the adapter and the event handler, which appends to it.
     */
    private List<ChatMessage> mMessages;
    private Adapter adapter;
    private ListView listView;
    private EditText message;

    public static void startActivity(Activity activity, String receiverId) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(ChatListActivity.EXTRA_RECEIVER_ID, receiverId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        receiverId = getIntent().getStringExtra(ChatListActivity.EXTRA_RECEIVER_ID);
        listView = (ListView) findViewById(R.id.listView);
        message = (EditText) findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so text made only of spaces is never sent.
                String text = message.getText().toString().trim();
                // The handler set in onWeddingLoaded adds the sent message to the list.
                if (mChannel != null && !text.isEmpty()) {
                    SendBird.send(mChannel, text);
                    message.setText("");
                }
            }
        });
    }

    /**
     * Runs on every resume: the messages are read again, since the handler is off while paused.
     */
    @Override
    protected void onWeddingLoaded() {
        setBackActionBar(getString(R.string.chat));
        mWeddingUserParse.chatLogin(this);
        mChannel = SendBird.openChannel(receiverId);

        // A fresh list on each load, so history read again after a pause is not appended to the
        // old copy.
        mMessages = new ArrayList<>();
        for (Message m : mChannel.getMessages()) {
            mMessages.add(toChatMessage(m));
        }
        adapter = new Adapter(mMessages);
        listView.setAdapter(adapter);

        // Installed after the history is copied and the adapter set, so an incoming message always
        // has a list and an adapter to join.
        SendBird.setEventHandler(new SendBird.EventHandler() {
            @Override
            public void onMessageReceived(Channel channel, Message m) {
                // Events for other channels are ignored.
                if (channel.getId().equals(mChannel.getId())) {
                    mMessages.add(toChatMessage(m));
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next load, arriving messages reach no handler in this screen.
        SendBird.setEventHandler(null);
    }

    private ChatMessage toChatMessage(Message m) {
        // isMine holds when the sender id equals the current wedding user's objectId.
        return new ChatMessage(m.getText(), m.getSenderId().equals(mWeddingUserParse.getObjectId()), m.getTimestamp());
    }

    /**
     * Caches one row's views in its tag so recycled rows skip the lookups.
     */
    private static class MessageViewHolder {
        public LinearLayout bubble;
        public TextView body;
        public TextView time;
    }

    /**
     * Mine on the right, the other's on the left.
     */
    private class Adapter extends ArrayAdapter<ChatMessage> {
        private LayoutInflater mLayoutInflater;

        public Adapter(List<ChatMessage> list) {
            super(ChatActivity.this, R.layout.row_chat_message, list);
            mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_chat_message, parent, false);
                holder = new MessageViewHolder();
                holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                holder.body = (TextView) convertView.findViewById(R.id.body);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }
            ChatMessage item = getItem(position);
            holder.body.setText(item.body);
            // new Date reads dateStamp as epoch milliseconds; only hours and minutes in 24-hour
            // form are shown, e.g. 14:05.
            holder.time.setText(UtilsAndroid.formatDatePattern(new Date(item.dateStamp), "HH:mm"));
            ((LinearLayout) convertView).setGravity(item.isMine ? Gravity.RIGHT : Gravity.LEFT);
            // Side and colour are set on every bind, so a row recycled from the other sender is
            // fully switched; the row root is cast, so the layout's root has to be a LinearLayout.
            holder.bubble.setBackgroundResource(item.isMine ? R.color.colorPrimary : R.color.gray);
            return convertView;
        }
    }
}
