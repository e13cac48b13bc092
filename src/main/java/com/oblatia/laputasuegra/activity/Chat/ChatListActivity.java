/*
 * Shows the users the current user can chat with in the loaded wedding, opened either directly or
 * through a notification PendingIntent. onCreate binds the views and cancels the app's
 * notifications. Once the base class reports the wedding loaded, the action bar is set and
 * loadUsers runs a Parse query on a background thread. The result goes into a static list that all
 * instances share. On success an adapter over that list fills the list view, on failure a dialog
 * shows the exception message, and onDestroy cancels the task.
 */
package com.oblatia.laputasuegra.activity.Chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class ChatListActivity extends WeddingActivity {

    public static final String EXTRA_RECEIVER_ID = "receiverId";

    /**
     * Replaced on every load; the adapter belongs to this instance, the user list is static and
     * shared by all instances.
     */
    public ChatUserAdapter chatUserAdapter;

    private ListView mListView;

    private ProgressBar progressBar;

    /**
     * Written by the background task: the query result on success, a new empty list on failure.
     */
    public static List<WeddingUserParse> userChatList;

    /**
     * Only the latest load is held, so onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Boolean> loadUsersTask;

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, ChatListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means repeated calls give back the same
     * PendingIntent, with its receiver id extra overwritten by the newest value.
     */
    public static PendingIntent createIntent(Context context, String userId) {
        Intent intent = new Intent(context, ChatListActivity.class);
        intent.putExtra(EXTRA_RECEIVER_ID, userId);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        mListView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        NotificationManager notifManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the list clears every notification this app has posted.
        notifManager.cancelAll();

    }

    @Override
    protected void onWeddingLoaded() {
        setStandardActionBar(R.string.chat);
        // When the UtilsAndroid check on mWedding passes, the title set just above is overwritten
        // with a fixed literal.
        if (UtilsAndroid.checkBodaGeorgina(mWedding)) {
            ((TextView) mCustomBar.findViewById(R.id.actionTitle)).setText("Xat");
        }
        // The query runs only here, after the wedding has loaded, and not in onCreate.
        loadUsers();
    }

    public void loadUsers() {

        loadUsersTask = new AsyncTask<Void, Void, Boolean>() {
            private ParseException e;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // This is a blocking call off the main thread, so the static list is assigned
                    // from the background thread.
                    userChatList = getSession().getParseManager().findChatUsers(mWeddingUserParse);
                    return true;
                } catch (ParseException e) {
                    // On failure the list is set to an empty one rather than keeping the result of
                    // an earlier load.
                    userChatList = new ArrayList<WeddingUserParse>();
                    e.printStackTrace();
                    // Saved so onPostExecute can show its message; the task field has the same
                    // name as the catch variable.
                    this.e = e;
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A task cancelled at destroy does not reach here: AsyncTask calls onCancelled
                // instead.
                progressBar.setVisibility(View.GONE);
                if (isCancelled()) {
                    return;
                }

                if (result) {
                    chatUserAdapter = new ChatUserAdapter(ChatListActivity.this, userChatList, getFragmentManager());
                    mListView.setAdapter(chatUserAdapter);
                } else {
                    // e is non-null here, because false is returned only after the catch has
                    // stored it.
                    UtilsDialogs.showOkDialog(ChatListActivity.this, getString(R.string.error), e.getMessage());
                }
            }
        };
        loadUsersTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadUsersTask != null) {
            loadUsersTask.cancel(true);
        }
    }

}
