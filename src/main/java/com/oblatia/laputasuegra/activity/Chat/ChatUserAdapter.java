/*
 * Binds the chat user entries to rows built from the guest row layout. Rows are recycled through a
 * view holder kept in each row's tag. Each row shows the linked user's display name and medium
 * profile picture, loaded over a placeholder, plus the relationship text. Tapping a row opens
 * ChatActivity with that entry's object id.
 */
package com.oblatia.laputasuegra.activity.Chat;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.manager.TypefacesManager;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.oblatia.laputasuegra.view.AutoResizeTextView;

import java.util.List;

public class ChatUserAdapter extends BaseAdapter {

    /**
     * Holds the list exactly as passed in; ChatListActivity passes its static list, so the count
     * follows that list.
     */
    List<WeddingUserParse> chatUsers;
    private ChatListActivity activity;
    /**
     * Each adapter keeps the inflater of its own activity.
     */
    private LayoutInflater inflater = null;

    private FragmentManager fragmentManager;

    public ChatUserAdapter(ChatListActivity activity, List<WeddingUserParse> list, FragmentManager fm) {
        this.chatUsers = list;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fragmentManager = fm;
        this.activity = activity;
    }

    public int getCount() {
        return chatUsers.size();
    }

    /**
     * Returns the boxed position, not the user entry; the entry itself comes from
     * chatUsers.get(position).
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ChatUserViewHolder holder;
        // A new row inflates its layout and looks up its child views and typefaces once; a
        // recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            v = inflater.inflate(R.layout.row_guests, parent, false);

            holder = new ChatUserViewHolder();
            holder.parentLayout = (RelativeLayout) v.findViewById(R.id.parentLayout);
            holder.name = (AutoResizeTextView) v.findViewById(R.id.name);
            holder.name.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_PIER_BOLD));
            holder.relation = (AutoResizeTextView) v.findViewById(R.id.relation);
            holder.relation.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_PIER_REGULAR));
            holder.photo = (ImageView) v.findViewById(R.id.photo);

            v.setTag(holder);
        } else {
            holder = (ChatUserViewHolder) v.getTag();
        }

        final WeddingUserParse user = chatUsers.get(position);

        // The placeholder is set first because a recycled row may still show the previous user's
        // photo; the loader replaces it only when a medium picture exists.
        holder.photo.setImageResource(R.drawable.chat_user_placeholder);

        // The name and photo are set only when the entry has a linked user; otherwise the name is
        // cleared.
        if (user.getFieldUser() != null) {
            holder.name.setText(user.getFieldUser().getDisplayName());
            if (user.getFieldUser().getProfilePictureMedium() != null) {
                UniversalImageLoaderManager.loadImage(user.getFieldUser().getProfilePictureMedium().getUrl(), holder.photo, (ProgressBar) null);
            }
        } else {
            // Cleared so that a recycled row does not keep the previous user's name.
            holder.name.setText("");
        }

        holder.relation.setText(user.getFieldRelationship());

        // A fresh listener is attached on every bind and captures this position's user, so a
        // recycled row opens the right chat.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatActivity.startActivity(activity, user.getObjectId());
            }
        });
        return v;
    }

    private static class ChatUserViewHolder {
        public RelativeLayout parentLayout;
        public TextView name;
        public TextView relation;
        public ImageView photo;
    }
}
