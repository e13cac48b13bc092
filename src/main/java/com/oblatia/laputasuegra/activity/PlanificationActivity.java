/*
 * Loads the wedding's events in the background and lists them, each row with name, date, address,
 * phone and first image. forceRefresh replaces mList and builds a new Adapter over it, and the
 * delete button removes an event from that same list once the server confirms. For the couple, the
 * bar action flips editionActive, which the adapter reads on every bind to show or hide each row's
 * edit and delete buttons, and which also shows the header that opens the screen for a new event.
 * isUpdating blocks overlapping loads and onDestroy cancels one still in flight.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.EventsParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The wedding's events in date order. The couple toggles an edit mode from the bar that adds,
 * edits and deletes events.
 */
public class PlanificationActivity extends WeddingActivity {

    /**
     * Held so onDestroy can cancel the latest load.
     */
    private AsyncTask<Void, Void, Boolean> forceRefreshTask;
    private List<EventsParse> mList;
    private ListView listView;
    /**
     * Null until the first load succeeds; the bar action does nothing until then.
     */
    private Adapter adapter;
    private boolean isUpdating;
    private ProgressBar progressBar;
    private RelativeLayout headerLayout;
    /**
     * Read by the adapter on every bind and kept across reloads, so a new adapter binds its rows
     * in the current mode.
     */
    private boolean editionActive;

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, PlanificationActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planification);
        initViews();
    }

    /**
     * Runs on every resume once the wedding is loaded, so the list reloads after an event is
     * added or edited.
     */
    @Override
    protected void onWeddingLoaded() {
        setStandardActionBar(R.string.planification);
        // setScreen reads mWeddingUserParse for the couple check, so it is called here, once the
        // wedding is loaded.
        setScreen();
        forceRefresh();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
    }

    private void setScreen() {
        // Tapping the header opens the edit screen with no event id, to add a new event.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanificationEditActivity.startActivity(PlanificationActivity.this);
            }
        });

        // Only the couple gets the edit button; it shows or hides the header row and the per-row
        // edit and delete buttons.
        if (mWeddingUserParse.isNovio()) {
            ((ImageView) mCustomBar.findViewById(R.id.actionOptional)).setImageResource(R.drawable.edit_action);
            mCustomBar.findViewById(R.id.actionOptional).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before the first successful load there are no rows to switch, so the tap is
                    // ignored and the mode stays as it was.
                    if (adapter != null) {
                        editionActive = !editionActive;
                        // Rebinds every visible row so getView shows or hides its buttons for the
                        // new mode.
                        adapter.notifyDataSetChanged();
                        headerLayout.setVisibility(editionActive ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } else {
            ((ImageView) mCustomBar.findViewById(R.id.actionOptional)).setImageResource(0);
        }
    }

    @Override
    public void forceRefresh() {
        // A call made during a load is dropped.
        if (!isUpdating) {
            forceRefreshTask = new AsyncTask<Void, Void, Boolean>() {
                private ParseException e;

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        mList = getSession().getParseManager().findEvents(mWedding);
                        return true;
                    } catch (ParseException e) {
                        // An empty list and the kept exception mark a failed load; onPostExecute
                        // shows the message on the UI thread.
                        mList = new ArrayList<>();
                        e.printStackTrace();
                        this.e = e;
                        return false;
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Set before the background work starts, since onPreExecute runs at once on
                    // the calling thread.
                    isUpdating = true;
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    progressBar.setVisibility(View.GONE);
                    isUpdating = false;
                    if (!isCancelled()) {
                        if (result) {
                            // The field is replaced so the bar toggle and the delete callbacks
                            // reach the adapter now on screen.
                            adapter = new Adapter(mList);
                            listView.setAdapter(adapter);
                        } else {
                            UtilsDialogs.showOkDialog(PlanificationActivity.this, getString(R.string.error), e.getMessage());
                        }
                    }
                }
            };
            // Runs on the pool executor, not on the serial default.
            forceRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the load, and onCancelled then runs in place of onPostExecute.
        if (forceRefreshTask != null && !forceRefreshTask.isCancelled()) {
            forceRefreshTask.cancel(true);
        }
    }

    /**
     * Caches one row's views in its tag so recycled rows skip the lookups.
     */
    private static class EventViewHolder {
        public TextView name;
        public TextView date;
        public TextView address;
        public TextView phone;
        public ImageView image;
        public ImageView edit;
        public ImageView delete;
    }

    /**
     * Rows are recycled, so every bind resets the image, the texts and the edit buttons.
     */
    private class Adapter extends ArrayAdapter<EventsParse> {
        private LayoutInflater mLayoutInflater;

        /**
         * ArrayAdapter keeps the list it is given, so removing an item through the adapter also
         * changes mList.
         */
        public Adapter(List<EventsParse> list) {
            super(PlanificationActivity.this, R.layout.row_event, list);
            mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_event, parent, false);
                holder = new EventViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                holder.phone = (TextView) convertView.findViewById(R.id.phone);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.edit = (ImageView) convertView.findViewById(R.id.edit);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (EventViewHolder) convertView.getTag();
            }
            // final so the button listeners below act on this row's event.
            final EventsParse item = getItem(position);

            // The date is shown as two-digit day, month and year with 24-hour time.
            holder.name.setText(item.getFieldName());
            // An event saved before its date was picked has none.
            holder.date.setText(item.getFieldDate() != null ? UtilsAndroid.formatDatePattern(item.getFieldDate(), "dd/MM/yy HH:mm") : "");
            holder.address.setText(item.getFieldAddress());
            holder.phone.setText(item.getFieldPhone());

            holder.image.setImageDrawable(null);
            if (item.getFieldImage1() != null) {
                // The cast on null selects the loader overload that takes a progress bar and
                // passes none.
                UniversalImageLoaderManager.loadImage(item.getFieldImage1().getUrl(), holder.image, (ProgressBar) null);
            }

            // Listeners are set again on each bind, so a recycled row's buttons act on the event
            // it now shows.
            if (editionActive) {
                holder.edit.setVisibility(View.VISIBLE);
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the edit screen for this row's event, identified by its objectId.
                        PlanificationEditActivity.startActivityToEdit(PlanificationActivity.this, item.getObjectId());
                    }
                });
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(PlanificationActivity.this)
                                .setTitle(getString(R.string.planification_confirm_delete))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removed from the adapter's own list once the server
                                        // delete succeeds; a failed delete is reported (deleteAll,
                                        // as deleteInBackground reports success even on failure).
                                        ParseObject.deleteAllInBackground(Collections.singletonList(item), new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // Removes the event from the list behind this
                                                    // adapter, which is the same list as mList.
                                                    Adapter.this.remove(item);
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    UtilsDialogs.showOkDialog(PlanificationActivity.this, getString(R.string.error), e.getMessage());
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            } else {
                // Hidden outside edit mode; their earlier listeners stay attached but cannot be
                // tapped.
                holder.edit.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
