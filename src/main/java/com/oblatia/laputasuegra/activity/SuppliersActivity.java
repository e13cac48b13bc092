/*
 * Shows a wedding's suppliers, loaded from Parse, in a list whose rows open each supplier's
 * contact channels, and lets some users edit or delete entries. onCreate binds the views; when the
 * base class reports the wedding loaded, setScreen wires the header and the edit toggle, and
 * forceRefresh starts a background load. A successful load wraps the result in an Adapter, whose
 * getView binds a row for each supplier. The editionActive flag is shared between the action bar
 * toggle and getView, so every change is followed by notifyDataSetChanged to redraw the rows.
 */
package com.oblatia.laputasuegra.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import com.oblatia.laputasuegra.model.SuppliersParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SuppliersActivity extends WeddingActivity {

    /**
     * Kept so onDestroy can cancel a load that is still running when the screen goes away.
     */
    private AsyncTask<Void, Void, Boolean> forceRefreshTask;

    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute; a later load replaces it with a new list object.
     */
    private List<SuppliersParse> mList;

    private ListView listView;
    private Adapter adapter;
    /**
     * True from onPreExecute until onPostExecute; while it is set, forceRefresh returns without
     * starting another load.
     */
    private boolean isUpdating;
    private ProgressBar progressBar;
    private RelativeLayout headerLayout;
    /**
     * Read by getView for every row, so the edit and delete buttons follow it only after the
     * adapter is told the data changed.
     */
    private boolean editionActive;


    /**
     * Starts this screen from any activity; no extras are passed, so the wedding comes from the
     * session the base class holds.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, SuppliersActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Views are bound here because setScreen and forceRefresh, run from onWeddingLoaded, use
     * headerLayout, progressBar and listView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suppliers);

        this.editionActive = false;

        initViews();
    }

    /**
     * setScreen runs after setStandardActionBar because it looks up its optional action button in
     * mCustomBar; the list is then loaded.
     */
    @Override
    protected void onWeddingLoaded() {
        setStandardActionBar(R.string.credits);
        setScreen();
        forceRefresh();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
    }

    private void setScreen() {

        // Opens the edit screen without an object id, unlike the per-row edit button, which passes
        // the item's object id.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuppliersEditActivity.startActivity(SuppliersActivity.this);
            }
        });

        // Only when isNovio is true does the optional action get the edit icon and a toggle
        // listener; otherwise image resource 0 clears the icon and no listener is set here.
        if (mWeddingUserParse.isNovio()) {

            if (!editionActive) {
                ImageView edit = (ImageView) mCustomBar.findViewById(R.id.actionOptional);
                edit.setColorFilter(null);
            }

            ((ImageView) (mCustomBar.findViewById(R.id.actionOptional))).setImageResource(R.drawable.edit_action);
            // The toggle does nothing until a load has succeeded, since adapter is null before the
            // first successful onPostExecute.
            mCustomBar.findViewById(R.id.actionOptional).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (adapter != null) {
                        // Entering edit mode shows the header and, after the redraw, the edit and
                        // delete buttons on rows not shared by all weddings.
                        if (!editionActive) {
                            editionActive = true;
                            adapter.notifyDataSetChanged();
                            headerLayout.setVisibility(View.VISIBLE);
                        } else {
                            ImageView edit = (ImageView) mCustomBar.findViewById(R.id.actionOptional);
                            edit.setColorFilter(null);

                            editionActive = false;
                            adapter.notifyDataSetChanged();
                            headerLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });

        } else {
            ((ImageView) (mCustomBar.findViewById(R.id.actionOptional))).setImageResource(0);
        }

    }

    /**
     * Calls made while a load is running are skipped, not queued, so the screen shows the result
     * of the load already in progress.
     */
    @Override
    public void forceRefresh() {
        if (!isUpdating) {
            forceRefreshTask = new AsyncTask<Void, Void, Boolean>() {

                // Set only on the failure path, where result is false, so onPostExecute reads it
                // only when it holds the exception.
                private ParseException e;

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result;
                    try {
                        // Runs off the UI thread; the list returned for mWedding becomes the data
                        // of the next adapter.
                        mList = getSession().getParseManager().findCredits(mWedding);
                        result = true;
                    } catch (ParseException e) {
                        // On failure mList becomes an empty list rather than null; the adapter
                        // keeps the list it was built on.
                        mList = new ArrayList<>();
                        e.printStackTrace();
                        this.e = e;
                        result = false;
                    }
                    return result;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the UI thread before executeOnExecutor returns, so the
                    // flag is already set when forceRefresh exits.
                    isUpdating = true;
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The spinner is hidden and the flag cleared even for a cancelled task; only
                    // the list and error updates are skipped then.
                    progressBar.setVisibility(View.GONE);
                    isUpdating = false;
                    if (!isCancelled()) {
                        if (result) {
                            // A new adapter wraps the list on every successful load. The delete
                            // handler then removes items through this adapter, from the list it
                            // holds, and calls notifyDataSetChanged on it.
                            adapter = new Adapter(mList);
                            listView.setAdapter(adapter);
                        } else {
                            UtilsDialogs.showOkDialog(SuppliersActivity.this, getString(R.string.error), e.getMessage());
                        }
                    }
                }
            };
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // waiting behind them on the serial default executor.
            forceRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) may also interrupt the thread still running findCredits.
        if (forceRefreshTask != null && !forceRefreshTask.isCancelled()) {
            forceRefreshTask.cancel(true);
        }
    }

    /**
     * Binds supplier rows, reusing recycled row views through a CreditsViewHolder stored as the
     * view's tag.
     */
    private class Adapter extends ArrayAdapter<SuppliersParse> {
        private LayoutInflater mLayoutInflater;

        public Adapter(List<SuppliersParse> list) {
            // ArrayAdapter keeps the passed list as its data, so remove calls act on that same
            // list.
            super(SuppliersActivity.this, R.layout.row_credits, list);
            mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Each bind resets every view's alpha, listener and visibility, because a recycled row
         * still carries the state of the supplier it showed before.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final CreditsViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_credits, parent, false);
                holder = new CreditsViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.buttonFacebook = (ImageView) convertView.findViewById(R.id.buttonFacebook);
                holder.buttonTwitter = (ImageView) convertView.findViewById(R.id.buttonTwitter);
                holder.buttonInstagram = (ImageView) convertView.findViewById(R.id.buttonInstagram);
                holder.buttonMail = (ImageView) convertView.findViewById(R.id.buttonMail);
                holder.buttonPhone = (ImageView) convertView.findViewById(R.id.buttonPhone);
                holder.buttonLocation = (ImageView) convertView.findViewById(R.id.buttonLozalization);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.edit = (ImageView) convertView.findViewById(R.id.edit);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);

                holder.position = position;

                convertView.setTag(holder);
            } else {
                holder = (CreditsViewHolder) convertView.getTag();
            }
            final SuppliersParse item = getItem(position);

            // Refreshed on every bind, since a recycled row can now stand for a different
            // position.
            holder.position = position;
            holder.name.setText(item.getFieldName());
            holder.description.setText(item.getFieldDescription());

            // Cleared before the load so a recycled row doesn't keep the previous supplier's
            // picture; a supplier with no image is left blank.
            holder.image.setImageDrawable(null);
            if (item.getFieldImage() != null) {
                UniversalImageLoaderManager.loadImage(item.getFieldImage().getUrl(), holder.image, (ProgressBar) null);
            }

            // Each contact button follows one rule: a non-null field gives full opacity and a
            // listener, a null field gives half opacity and no listener. Only null counts as
            // missing, so an empty string still enables the button.
            if (item.getFieldFacebook() != null) {
                holder.buttonFacebook.setAlpha(1.0f);
                holder.buttonFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Uri.parse does not check the text, so a value no app can open
                            // surfaces as ActivityNotFoundException and the malformed-data dialog.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getFieldFacebook()));
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            showMalformedDataDialog();
                        }
                    }
                });
            } else {
                holder.buttonFacebook.setAlpha(0.5f);
                holder.buttonFacebook.setOnClickListener(null);
            }


            if (item.getFieldTwitter() != null) {
                holder.buttonTwitter.setAlpha(1.0f);
                holder.buttonTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getFieldTwitter()));
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            showMalformedDataDialog();
                        }
                    }
                });
            } else {
                holder.buttonTwitter.setAlpha(0.5f);
                holder.buttonTwitter.setOnClickListener(null);
            }

            if (item.getFieldInstagram() != null) {
                holder.buttonInstagram.setAlpha(1.0f);
                holder.buttonInstagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getFieldInstagram()));
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            showMalformedDataDialog();
                        }
                    }
                });
            } else {
                holder.buttonInstagram.setAlpha(0.5f);
                holder.buttonInstagram.setOnClickListener(null);
            }

            if (item.getFieldMail() != null) {
                holder.buttonMail.setAlpha(1.0f);
                holder.buttonMail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Uri.fromParts encodes the address as a mailto URI; the chooser lets
                            // the user pick the mail app.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", item.getFieldMail(), null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } catch (ActivityNotFoundException e) {
                            showMalformedDataDialog();
                        }
                    }
                });
            } else {
                holder.buttonMail.setAlpha(0.5f);
                holder.buttonMail.setOnClickListener(null);
            }

            if (item.getFieldPhone() != null) {
                holder.buttonPhone.setAlpha(1.0f);
                holder.buttonPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The call intent is built first but is started only on the branch where
                        // the permission is already granted.
                        final Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + item.getFieldPhone()));

                        if (ActivityCompat.checkSelfPermission(SuppliersActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                            // This returns true when the user has already refused the permission
                            // once, so an explanation is shown before asking again.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(SuppliersActivity.this,
                                    Manifest.permission.CALL_PHONE)) {

                                new AlertDialog.Builder(SuppliersActivity.this)
                                        .setMessage(getString(R.string.permission_call_phone_needed))
                                        .setPositiveButton(getString(R.string.permission_request_answer_yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ActivityCompat.requestPermissions(SuppliersActivity.this,
                                                        new String[]{Manifest.permission.CALL_PHONE},
                                                        MY_PERMISSIONS_REQUEST_CALL_PHONE);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.permission_request_answer_no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();

                                // The click ends here without placing the call; the dialog's
                                // positive button only requests the permission.
                                return;
                            }
                            // First request, or the user chose not to be asked again; the click
                            // then ends without calling.
                            ActivityCompat.requestPermissions(SuppliersActivity.this,
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    MY_PERMISSIONS_REQUEST_CALL_PHONE);

                            return;

                        } else {
                            // With the permission granted, the call starts at once; a device with
                            // no app for ACTION_CALL gets the malformed-data dialog.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                showMalformedDataDialog();
                            }
                        }
                    }
                });
            } else {
                holder.buttonPhone.setAlpha(0.5f);
                holder.buttonPhone.setOnClickListener(null);
            }

            if (item.getFieldLocation() != null) {
                holder.buttonLocation.setAlpha(1.0f);
                holder.buttonLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?q=" + item.getFieldLocation().getLatitude() + "," + item.getFieldLocation().getLongitude()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showMalformedDataDialog();
                        }
                    }
                });
            } else {
                holder.buttonLocation.setAlpha(0.5f);
                holder.buttonLocation.setOnClickListener(null);
            }

            // Items for which inAllWeddings is true never show edit or delete, even in edit mode.
            if (editionActive && !item.inAllWeddings()) {
                holder.edit.setVisibility(View.VISIBLE);
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The object id lets the edit screen load this supplier, unlike the
                        // header, which passes no id.
                        SuppliersEditActivity.startActivityToEdit(SuppliersActivity.this, item.getObjectId());
                    }
                });
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion waits for the user's confirmation; choosing no only dismisses
                        // the dialog.
                        new AlertDialog.Builder(SuppliersActivity.this)
                                .setTitle(getString(R.string.credits_confirm_delete))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The server delete runs in the background. The row is
                                        // removed from the adapter's own list once it succeeds;
                                        // a failure is reported (deleteAll, as deleteInBackground
                                        // reports success even on failure).
                                        ParseObject.deleteAllInBackground(Collections.singletonList(item), new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // Adapter.this is the adapter that drew this row, so
                                                    // the item is removed from the list that adapter
                                                    // holds.
                                                    Adapter.this.remove(item);
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    UtilsDialogs.showOkDialog(SuppliersActivity.this, getString(R.string.error), e.getMessage());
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
                holder.edit.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
            }
            return convertView;

        }
    }

    /**
     * Shared by every contact button whose intent no installed app can handle.
     */
    private void showMalformedDataDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_showing_info))
                .setMessage(getString(R.string.section_malformed_data))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Caches one row's view lookups so getView doesn't search the row layout again on reuse.
     */
    private static class CreditsViewHolder {
        public int position;
        public TextView name;
        public TextView description;
        public ImageView buttonFacebook;
        public ImageView buttonTwitter;
        public ImageView buttonInstagram;
        public ImageView buttonMail;
        public ImageView buttonPhone;
        public ImageView buttonLocation;
        public ImageView image;
        public ImageView edit;
        public ImageView delete;
    }

    /**
     * Passed with each CALL_PHONE request; the system returns the user's answer with this code to
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 10;

}
