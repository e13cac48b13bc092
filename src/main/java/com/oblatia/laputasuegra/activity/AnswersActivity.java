/*
 * Loads the wedding's questions in the background and lists each one with its yes and no counts
 * and a pie drawn from those counts. A tap on a row starts a second background load for that
 * question's respondents and shows them in a dialog. forceRefresh and the row tap share mList: the
 * refresh replaces it and builds the adapter over it, and the tap reads the item at the tapped
 * position from it. isUpdating stops a second refresh from starting while one runs, and onDestroy
 * cancels a refresh still in flight.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.oblatia.laputasuegra.view.AnswersPieChart;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The couple's view of the answers: each question with its yes and no counts and a pie; a tap on
 * a question lists who answered.
 */
public class AnswersActivity extends WeddingActivity {

    /**
     * Held so onDestroy can cancel the refresh; only the latest one is kept.
     */
    private AsyncTask<Void, Void, Boolean> forceRefreshTask;
    /**
     * The questions from the last load, or an empty list after a failed one; the click listener
     * indexes it by row position.
     */
    private List<QuestionsParse> mList;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * True from onPreExecute until onPostExecute, so forceRefresh can refuse to start overlapping
     * loads.
     */
    private boolean isUpdating;

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, AnswersActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answers);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built on this same list object, so a row position indexes the
                // matching question.
                showAnswers(mList.get(position));
            }
        });
    }

    @Override
    protected void onWeddingLoaded() {
        // The next line passes resource 0 to clear the optional bar action's icon, since this
        // screen gives it no action.
        setStandardActionBar(R.string.drawer_answers);
        ((ImageView) mCustomBar.findViewById(R.id.actionOptional)).setImageResource(0);
        forceRefresh();
    }

    @Override
    public void forceRefresh() {
        // A call made while a load runs is dropped, not queued.
        if (!isUpdating) {
            forceRefreshTask = new AsyncTask<Void, Void, Boolean>() {
                private ParseException e;

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Runs on a pool thread, so the blocking query does not hold up the UI.
                        mList = getSession().getParseManager().findWeddingQuestions(mWedding);
                        return true;
                    } catch (ParseException e) {
                        // A failure leaves an empty list and keeps the exception so onPostExecute,
                        // on the UI thread, can show its message.
                        mList = new ArrayList<>();
                        e.printStackTrace();
                        this.e = e;
                        return false;
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // executeOnExecutor calls onPreExecute at once on the calling thread, so the
                    // flag is set before forceRefresh returns and a call straight after is
                    // ignored.
                    isUpdating = true;
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    progressBar.setVisibility(View.GONE);
                    isUpdating = false;
                    if (!isCancelled()) {
                        if (result) {
                            // A new adapter on each successful load, bound to the list just
                            // fetched.
                            listView.setAdapter(new Adapter(mList));
                        } else {
                            UtilsDialogs.showOkDialog(AnswersActivity.this, getString(R.string.error), e.getMessage());
                        }
                    }
                }
            };
            // The pool executor lets this run alongside the answers lookup in showAnswers instead
            // of queueing behind it on the serial default.
            forceRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads the users who answered the question and shows each one's answer, with the comment for
     * a yes.
     */
    private void showAnswers(final QuestionsParse question) {
        // progress is the activity's shared dialog; onPostExecute dismisses it whether the lookup
        // succeeds or fails.
        progress.show();
        new AsyncTask<Void, Void, Boolean>() {
            private List<UserParse> users;
            private ParseException e;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    users = getSession().getParseManager().findAnswers(question);
                    return true;
                } catch (ParseException e) {
                    e.printStackTrace();
                    this.e = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progress.dismiss();
                // On failure users was never set, so only the error is shown and the list is not
                // built.
                if (!result) {
                    UtilsDialogs.showOkDialog(AnswersActivity.this, getString(R.string.error), e.getMessage());
                    return;
                }
                // For example "Ana: Sí (Vegetariana)" or "Luis: No".
                String[] lines = new String[users.size()];
                // One line per user, in the order findAnswers returns them; any user whose id is
                // not in the yes array gets the no label.
                for (int i = 0; i < users.size(); i++) {
                    UserParse user = users.get(i);
                    if (question.inYesArray(user.getObjectId())) {
                        lines[i] = user.getDisplayName() + ": " + question.getLabelYes();
                        String comment = question.getYesComment(user.getObjectId());
                        // A null or empty comment leaves only the name and the yes label, with no
                        // brackets.
                        if (comment != null && !comment.isEmpty()) {
                            lines[i] += " (" + comment + ")";
                        }
                    } else {
                        lines[i] = user.getDisplayName() + ": " + question.getLabelNo();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(AnswersActivity.this);
                builder.setTitle(question.getQuestion());
                // With no users the dialog shows the none text as a message instead of an empty
                // list.
                if (lines.length == 0) {
                    builder.setMessage(R.string.answers_none);
                } else {
                    // The items are given no listener, so they are only there to read.
                    builder.setItems(lines, null);
                }
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the loading thread; a cancelled task gets onCancelled instead of
        // onPostExecute, so no adapter or dialog is touched after destroy.
        if (forceRefreshTask != null && !forceRefreshTask.isCancelled()) {
            forceRefreshTask.cancel(true);
        }
    }

    /**
     * Caches one row's views in its tag so a recycled row skips the findViewById lookups.
     */
    private static class AnswerViewHolder {
        public TextView question;
        public TextView yes;
        public TextView no;
        public FrameLayout pie;
    }

    /**
     * One row per question, backed by the list passed in.
     */
    private class Adapter extends ArrayAdapter<QuestionsParse> {
        private LayoutInflater mLayoutInflater;

        public Adapter(List<QuestionsParse> list) {
            super(AnswersActivity.this, R.layout.row_answer, list);
            mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AnswerViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_answer, parent, false);
                holder = new AnswerViewHolder();
                holder.question = (TextView) convertView.findViewById(R.id.question);
                holder.yes = (TextView) convertView.findViewById(R.id.yes);
                holder.no = (TextView) convertView.findViewById(R.id.no);
                holder.pie = (FrameLayout) convertView.findViewById(R.id.pie);
                convertView.setTag(holder);
            } else {
                holder = (AnswerViewHolder) convertView.getTag();
            }
            QuestionsParse item = getItem(position);
            // The counts are the sizes of the two answer arrays; for example three ids in yes and
            // one in no give texts with 3 and 1 and a three-to-one pie.
            int yes = item.getYesArray().size();
            int no = item.getNoArray().size();

            holder.question.setText(item.getQuestion());
            // answers_count is formatted with the label first and the count second.
            holder.yes.setText(getString(R.string.answers_count, item.getLabelYes(), yes));
            holder.no.setText(getString(R.string.answers_count, item.getLabelNo(), no));
            // A recycled row holds the previous question's pie.
            holder.pie.removeAllViews();
            // A new chart is built on every bind from that row's two counts.
            holder.pie.addView(new AnswersPieChart(AnswersActivity.this, yes, no));
            return convertView;
        }
    }
}
