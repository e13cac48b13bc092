/*
 * Acts as the entry screen: with a wedding id already stored it moves on to the information
 * screen, otherwise it asks for a code. addWedding logs in anonymously if needed, asks the parse
 * manager to join the wedding for that code and fetches the membership's wedding, customization
 * and user on a pool thread. onPostExecute then stores their ids in preferences, sets them on the
 * Session, registers notifications and opens the information screen. Any failure in the background
 * ends as a null result, which is shown as a wrong-code error.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.StandardActivity;
import com.oblatia.laputasuegra.manager.PreferencesManager;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * The launcher: joins the user to a wedding by its code. With a wedding already stored it goes
 * straight on to the information screen.
 */
public class SetWeddingActivity extends StandardActivity {

    private EditText code;
    private ProgressDialog progress;
    /**
     * Held so onDestroy can cancel a join still running.
     */
    private AsyncTask<Void, Void, WeddingUserParse> addWeddingTask;

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, SetWeddingActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Config only reads the cached config, so it is fetched once per start.
        ParseConfig.getInBackground();

        // finish takes this screen off the stack and return skips building the form.
        if (getSession().getPreferencesManager().getWeddingId() != null) {
            InformationActivity.startActivity(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_set_wedding);
        code = (EditText) findViewById(R.id.code);
        findViewById(R.id.join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = code.getText().toString().trim();
                // The code is trimmed first, so a code of only spaces counts as empty.
                if (text.isEmpty()) {
                    UtilsDialogs.showOkDialog(SetWeddingActivity.this, R.string.error, R.string.set_wedding_code_empty);
                } else {
                    addWedding(text);
                }
            }
        });
    }

    private void addWedding(final String weddingCode) {
        // A new dialog per attempt, dismissed in onPostExecute.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.wait_a_moment));
        progress.show();

        addWeddingTask = new AsyncTask<Void, Void, WeddingUserParse>() {
            @Override
            protected WeddingUserParse doInBackground(Void... params) {
                try {
                    // An anonymous user is enough; the display name is asked for later.
                    if (ParseUser.getCurrentUser() == null) {
                        // Blocks this pool thread until the login task completes.
                        ParseAnonymousUtils.logInInBackground().waitForCompletion();
                        // Login can end without a current user; returning null then leads to the
                        // wrong-code dialog.
                        if (ParseUser.getCurrentUser() == null) {
                            return null;
                        }
                    }
                    // A null membership also ends in the wrong-code dialog.
                    WeddingUserParse weddingUser = getSession().getParseManager().addWedding(weddingCode);
                    // A membership found on the server holds bare pointers; the screens after this
                    // one read their data.
                    if (weddingUser != null) {
                        weddingUser.getFieldWedding().fetchIfNeeded();
                        weddingUser.getFieldWeddingCustomized().fetchIfNeeded();
                        weddingUser.getFieldUser().fetchIfNeeded();
                    }
                    return weddingUser;
                } catch (InterruptedException | ParseException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(WeddingUserParse weddingUser) {
                // Dismissed first, on every path through this method.
                progress.dismiss();
                if (isCancelled()) {
                    return;
                }
                if (weddingUser == null) {
                    UtilsDialogs.showOkDialog(SetWeddingActivity.this, R.string.error, R.string.set_wedding_code_wrong);
                    return;
                }
                PreferencesManager preferences = getSession().getPreferencesManager();
                // Stored so a later start finds the wedding id and skips the code form.
                preferences.setWeddingId(weddingUser.getFieldWedding().getObjectId());
                preferences.setWeddingCustomizeId(weddingUser.getFieldWeddingCustomized().getObjectId());
                preferences.setWeddingUserId(weddingUser.getObjectId());
                // Without these the Session would keep the objects of a wedding joined earlier.
                getSession().setActualWedding(weddingUser.getFieldWedding());
                getSession().setActualWeddingCustomized(weddingUser.getFieldWeddingCustomized());
                getSession().setActualWeddingUser(weddingUser);
                // Notifications are set up from the new membership.
                preferences.setParseNotifications(weddingUser);

                InformationActivity.startActivity(SetWeddingActivity.this);
                // Finishing stops back from returning to the code form.
                finish();
            }
        };
        addWeddingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the join, and onCancelled then runs in place of onPostExecute.
        if (addWeddingTask != null && !addWeddingTask.isCancelled()) {
            addWeddingTask.cancel(true);
        }
    }
}
