/*
 * Base for screens that need the current wedding, its customised record and the wedding user
 * before they can show anything. On resume it either reuses the three objects it already holds or
 * loads them on a background task through the Session caches, using ids read from preferences and
 * showing a progress dialog meanwhile. Success calls the subclass's onWeddingLoaded; failure shows
 * a dialog that closes the screen. It also builds the drawer and the standard action bar. A second
 * task fetches the pending-question count that drives the alert icon and the drawer's alert
 * display.
 */
package com.oblatia.laputasuegra.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.fragment.WeddingDrawerFragment;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;

public abstract class WeddingActivity extends StandardActivity {
    protected WeddingParse mWedding;
    /**
     * The running load, kept so onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Boolean> task;
    protected ProgressDialog progress;
    protected WeddingUserParse mWeddingUserParse;
    protected WeddingCustomizedParse mWeddingCustomized;

    /**
     * Static, so it is shared by every WeddingActivity: while one load runs, another resumed
     * screen will not start its own. onCreate resets it, and onDestroy clears it when it cancels a
     * running load.
     */
    protected static boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once all three objects are present, later resumes reuse them and skip the network.
        if (mWedding != null && mWeddingCustomized != null && mWeddingUserParse != null) {
            onWeddingLoaded();
        } else if (!loading) {
            progress = new ProgressDialog(WeddingActivity.this);
            progress.setMessage(getString(R.string.wait_a_moment));
            progress.show();

            loading = true;
            task = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // The three lookups run one after another on the worker thread, each with an
                    // id read from PreferencesManager. The Session returns its cached object when
                    // the id matches, so only changed ids cause a lookup. The result flag is
                    // always true; success is judged from the fields in onPostExecute.
                    mWedding = getSession().getActualWedding(getSession().getPreferencesManager().getWeddingId());
                    mWeddingCustomized = getSession().getActualWeddingCustomized(getSession().getPreferencesManager().getWeddingCustomizeId());
                    mWeddingUserParse = getSession().getActualWeddingUser(getSession().getPreferencesManager().getWeddingUserId());

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Cleared first, so the next onResume may start a new load if the objects are
                    // still missing.
                    loading = false;
                    if (progress != null) {
                        progress.dismiss();
                    }
                    // The user record is dereferenced below, so a missing one is a failure too.
                    if (mWedding != null && mWeddingCustomized != null && mWeddingUserParse != null) {

                        // The pending-question count is fetched in the background only when the
                        // user is not isNovio and the wedding has no count yet. onWeddingLoaded
                        // runs without waiting for it.
                        if (!mWeddingUserParse.isNovio() && mWedding.pendingQuestions == null) {
                            new FindAlerts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        onWeddingLoaded();
                    } else {
                        onWeddingLoadedFail();
                    }
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running is cancelled, so its result never reaches the destroyed screen.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(false) does not interrupt the worker thread: the lookups run to completion
            // and only the delivery of the result is dropped.
            task.cancel(false);
            loading = false;
        }
        if (progress != null) {
            progress.dismiss();
        }
    }

    public WeddingUserParse getWeddingUserParse() {
        return mWeddingUserParse;
    }

    protected abstract void onWeddingLoaded();

    /**
     * Default failure handling: a dialog whose cancel button dismisses it and finishes the
     * activity. Subclasses may override it.
     */
    protected void onWeddingLoadedFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WeddingActivity.this);
        builder.setMessage(getString(R.string.connection_required));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    protected void initWeddingDrawer() {
        // Only layouts containing view_drawer get a drawer; otherwise drawerLayout stays null, and
        // the menu-button and Back handlers skip it.
        drawerLayout = (DrawerLayout) findViewById(R.id.view_drawer);
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    R.string.drawer_open_for_acessibility,
                    R.string.drawer_close_for_acessibility
            ) {
                boolean closed = true;

                /**
                 * Called when a drawer has settled in a completely closed state.
                 */
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    closed = true;
                }

                /**
                 * Called when a drawer has settled in a completely open state.
                 */
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    closed = false;
                }

                // Overridden with an empty body, so the toggle's own state-change handling is not
                // run.
                @Override
                public void onDrawerStateChanged(int newState) {

                }
            };
            // No fragment is added once the activity is finishing. commitAllowingStateLoss lets
            // the transaction go through even after the state has been saved.
            if (!isFinishing()) {
                // Set the drawer toggle as the DrawerListener
                drawerLayout.setDrawerListener(drawerToggle);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                weddingDrawerFragment = WeddingDrawerFragment.createFragment();
                ft.add(R.id.left_drawer, weddingDrawerFragment);
                ft.commitAllowingStateLoss();
            }
        }

    }

    public void setStandardActionBar(int stringResource) {
        // The drawer is set up first because the click handler in setDrawerLayout uses
        // drawerLayout and weddingDrawerFragment. setAlerts at the end dereferences mWedding, so
        // this must only be called after the wedding has loaded.
        initWeddingDrawer();
        this.actionBar = getSupportActionBar();
        this.mCustomBar = getLayoutInflater().inflate(R.layout.activity_standard_bar, null);

        this.actionBar.setDisplayShowHomeEnabled(false);
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.actionBar.setDisplayShowCustomEnabled(true);

        TextView title = (TextView) this.mCustomBar.findViewById(R.id.actionTitle);
        title.setText(getString(stringResource));

        actionBar.setCustomView(this.mCustomBar);

        this.mCustomBar
                .findViewById(R.id.actionOptional)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        forceRefresh();
                    }
                });

        // Same inset and padding reset as in setCustomActionBar.
        Toolbar parent = (Toolbar) this.mCustomBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);

        setDrawerLayout();
        setAlerts();
    }

    public void setDrawerLayout() {

        this.mCustomBar
                .findViewById(R.id.actionMenu)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The alert count is pushed into the drawer each time it opens, so the
                        // drawer shows the latest value fetched by FindAlerts. A layout without a
                        // drawer view has nothing to open.
                        if (drawerLayout == null) {
                            return;
                        }
                        if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            weddingDrawerFragment.refreshAlerts(mWedding.getPendingQuestions());
                            drawerLayout.openDrawer(Gravity.LEFT);
                        } else {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    }
                });
    }

    public void setAlerts() {
        // Layouts without an alerts view are left untouched.
        ImageView alerts = (ImageView) this.mCustomBar.findViewById(R.id.alerts);
        if (alerts != null) {
            // The icon is shown for any nonzero pending count and hidden for zero. FindAlerts
            // calls this again once a fresh count arrives.
            if (mWedding.getPendingQuestions() != 0) {
                alerts.setVisibility(View.VISIBLE);
            } else {
                alerts.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs findPendingQuestions on the wedding off the main thread, then refreshes the alert icon
     * and, when the drawer fragment exists, the drawer's alert count.
     */
    private class FindAlerts extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mWedding.findPendingQuestions();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A cancelled task makes no UI update.
            if (!isCancelled()) {
                setAlerts();
                if (weddingDrawerFragment != null) {
                    weddingDrawerFragment.refreshAlerts(mWedding.getPendingQuestions());
                }
            }
        }
    }
}
