/*
 * Shows another wedding user's profile: name, join date, photo and relationship, with a chat
 * button. It is opened with either a wedding-user id or a plain user id, each kept as an Intent
 * extra under its own key. onWeddingLoaded chooses the lookup by which extra is present, runs it
 * on the thread pool behind a progress dialog, and calls setData once a user is found. The chat
 * button opens a chat with that user unless the profile is the viewer's own, in which case it is
 * hidden.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.activity.Chat.ChatActivity;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.WeddingUserParse;

import java.text.SimpleDateFormat;

public class GuestProfileActivity extends WeddingActivity {

    /**
     * onWeddingLoaded checks this extra first; only when it is absent is USER_ID used.
     */
    protected static final String WEDDING_USER_ID = "WEDDING_USER_ID";
    protected static final String USER_ID = "USER_ID";

    private ProgressBar progressBar;
    private ImageView profilePhoto;
    private TextView name;
    private TextView since;
    private TextView relative;
    /**
     * Formats the join date as two-digit day, month and year, day first.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    /**
     * Kept across onWeddingLoaded calls, so a repeat call for the same wedding-user id skips the
     * lookup.
     */
    private WeddingUserParse guestWeddingUser;
    private ProgressDialog progress;
    private AsyncTask<Void, Void, Boolean> task;
    private RelativeLayout chat;

    public static void startActivity(Activity activity, String weddingUserParseId) {
        Intent intent = new Intent(activity, GuestProfileActivity.class);
        intent.putExtra(WEDDING_USER_ID, weddingUserParseId);
        activity.startActivity(intent);
    }

    public static void startActivityNormalUser(Activity activity, String userId) {
        Intent intent = new Intent(activity, GuestProfileActivity.class);
        intent.putExtra(USER_ID, userId);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_profile);
        setBackActionBar(getString(R.string.guest));
        initViews();
    }

    protected void onWeddingLoaded() {
        if(getIntent().getStringExtra(WEDDING_USER_ID) != null) {
            // Reuses the loaded user only when its id is the requested one; another id, or no user
            // yet, leads to a new lookup.
            if (guestWeddingUser != null && guestWeddingUser.getObjectId().compareTo(getIntent().getStringExtra(WEDDING_USER_ID)) == 0) {
                setData();
            } else {
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.wait_a_moment));
                progress.show();
                task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // The lookup runs on a worker thread and leaves its result in the field,
                        // which onPostExecute reads on the main thread. The returned Boolean is
                        // never used.
                        guestWeddingUser = WeddingUserParse.findWeddingUserParse(getIntent().getStringExtra(WEDDING_USER_ID));
                        return true;
                    }
                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        // When no user was found, the screen keeps its layout defaults and no
                        // error is shown.
                        if (guestWeddingUser != null) {
                            setData();
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.wait_a_moment));
            progress.show();
            task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Looks the user up within the loaded wedding by user id. This path has no
                    // cache check, so every call repeats the lookup.
                    guestWeddingUser = WeddingUserParse.findWeddingUserParse(mWedding,getIntent().getStringExtra(USER_ID));
                    return true;
                }
                @Override
                protected void onPostExecute(Boolean result) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    if (guestWeddingUser != null) {
                        setData();
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setData() {
        name.setText(guestWeddingUser.getFieldUser().getDisplayName());
        // The join date is the wedding user's creation time.
        since.setText(getString(R.string.since) + " " + dateFormat.format(guestWeddingUser.getCreatedAt()));

        if (guestWeddingUser.getFieldUser().getProfilePictureMedium() != null) {
            UniversalImageLoaderManager.loadImage(guestWeddingUser.getFieldUser().getProfilePictureMedium().getUrl(), profilePhoto, progressBar);
        } else {
            profilePhoto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user_placeholder_big));
        }

        // An empty relationship leaves the layout's own text in place.
        if(guestWeddingUser.getFieldRelationship() != null && !guestWeddingUser.getFieldRelationship().isEmpty()) {
            relative.setText(guestWeddingUser.getFieldRelationship());
        }

        // Equal object ids mean the viewer is looking at their own profile. INVISIBLE hides the
        // chat button but keeps its space in the layout.
        if(mWeddingUserParse.getObjectId().compareTo(guestWeddingUser.getObjectId()) != 0) {
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatActivity.startActivity(GuestProfileActivity.this, guestWeddingUser.getObjectId());
                }
            });
        } else {
            chat.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs the inflated layout, so onCreate calls it right after setContentView.
     */
    public void initViews() {
        profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
        name = (TextView) findViewById(R.id.name);
        chat = (RelativeLayout) findViewById(R.id.chat);
        since = (TextView) findViewById(R.id.since);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        relative = (TextView) findViewById(R.id.relative);
    }
}
