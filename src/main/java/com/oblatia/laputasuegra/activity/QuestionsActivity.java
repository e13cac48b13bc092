/*
 * Shows the wedding's questions as a list in which the current user answers each one by ticking
 * yes or no, and, after a yes, can type a comment where the question offers one. Once the wedding
 * is loaded, the user id is stored, the action bar is set up and a background load fills
 * mQuestionsList, which a new QuestionsAdapter then wraps. For a novio, an action-bar button
 * toggles editionActive, which shows the header that opens the new-question screen and adds edit
 * and delete icons to every row. userId and editionActive are fields that every row binding reads,
 * so rows depend on onWeddingLoaded having run first.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lguipeng.library.animcheckbox.AnimCheckBox;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.manager.TypefacesManager;
import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.oblatia.laputasuegra.view.AutoResizeTextView;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Clase de lista que muestra las preguntas de los usuarios.
 */
public class QuestionsActivity extends WeddingActivity {
    /**
     * Holds the most recently started load so that onDestroy can cancel it; each accepted
     * forceRefresh call replaces it.
     */
    private AsyncTask<Void, Void, Boolean> forceRefreshTask;
    private ProgressBar progressBar;
    private ListView listView;
    private List<QuestionsParse> mQuestionsList;
    private QuestionsAdapter adapter;
    /**
     * True from onPreExecute until onPostExecute. While it is set, forceRefresh does nothing, so
     * only one load runs at a time.
     */
    private boolean isUpdating;
    private RelativeLayout headerLayout;
    /**
     * Only the novio's action-bar button flips this flag; getView reads it to show or hide each
     * row's edit and delete icons.
     */
    private boolean editionActive;
    /**
     * Compared against each question's yes and no arrays when rows are bound, and used as the key
     * for the user's comment.
     */
    private String userId;


    public static void startActivity(final Activity activity) {
        final Intent intent = new Intent(activity, QuestionsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        initViews();
    }

    @Override
    protected void onWeddingLoaded() {
        // The current user is dereferenced directly, so this screen expects a logged-in session.
        // The id is stored before forceRefresh, so it is already set when the adapter binds rows.
        userId = ParseUser.getCurrentUser().getObjectId();
        setScreen();
        setAlerts();
        forceRefresh();
    }


    private void setScreen() {
        setStandardActionBar(R.string.questions);
        // Opens the editor without a question id, which QuestionsEditActivity treats as creating a
        // new question.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionsEditActivity.startActivity(QuestionsActivity.this);
            }
        });

        // Si el usuario es novio, se pone el icono de edición en la barra de acción superior, y se establece
        // el listener para que aparezca o desaparezca el botón de añadir preguntas, y se borre el color
        // del icono si la edición deja de estar activa.
        if (mWeddingUserParse.isNovio()) {
            ((ImageView) mCustomBar.findViewById(R.id.actionOptional)).setImageResource(R.drawable.edit_action);
            mCustomBar.findViewById(R.id.actionOptional).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come before the first successful load are ignored, because the
                    // adapter stays null until onPostExecute builds it.
                    if (adapter != null) {
                        if (!editionActive) {
                            editionActive = true;
                            // Rebinding the visible rows is what makes the edit and delete icons
                            // appear, since getView reads editionActive.
                            adapter.notifyDataSetChanged();
                            headerLayout.setVisibility(View.VISIBLE);
                        } else {
                            ((ImageView) mCustomBar.findViewById(R.id.actionOptional)).setColorFilter(null);
                            editionActive = false;
                            adapter.notifyDataSetChanged();
                            headerLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } else {
            ((ImageView) mCustomBar.findViewById(R.id.actionOptional)).setImageResource(0);
        }
    }

    /**
     * The views are looked up once. setScreen and forceRefresh use these fields without checking
     * them for null.
     */
    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        listView = findViewById(R.id.listView);
        headerLayout = findViewById(R.id.headerLayout);
    }

    @Override
    public void forceRefresh() {
        // A call made while a load is running is dropped, not queued.
        if (!isUpdating) {
            forceRefreshTask = new AsyncTask<Void, Void, Boolean>() {
                ParseException e;

                @Override
                protected Boolean doInBackground(final Void... params) {
                    boolean succeeded;
                    try {
                        // This runs on a worker thread and replaces mQuestionsList outright; the
                        // adapter built afterwards wraps this same list, and later removals go
                        // through that adapter.
                        mQuestionsList = getSession().getParseManager().findWeddingQuestions(mWedding);
                        succeeded = true;
                    } catch (final ParseException e) {
                        // We're doing this in case we change the adapter and it's null
                        mQuestionsList = new ArrayList<>();
                        e.printStackTrace();
                        // The exception is kept so that onPostExecute can show its message on the
                        // UI thread.
                        this.e = e;
                        succeeded = false;
                    }
                    return succeeded;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the calling thread before the background work starts,
                    // so the flag is set before any second call could check it.
                    isUpdating = true;
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    progressBar.setVisibility(View.GONE);
                    isUpdating = false;
                    if (!isCancelled()) {
                        if (result) {
                            // Each successful load builds a fresh adapter that wraps
                            // mQuestionsList itself, so removals made later through the adapter
                            // also change that list.
                            adapter = new QuestionsAdapter(mQuestionsList);
                            listView.setAdapter(adapter);
                        } else {
                            // On failure no new adapter is set, so the list view keeps the rows
                            // from any earlier adapter.
                            UtilsDialogs.showOkDialog(QuestionsActivity.this, getString(R.string.error), e.getMessage());
                        }
                    }
                }
            };
            // THREAD_POOL_EXECUTOR lets this load run in parallel instead of waiting on the shared
            // serial AsyncTask executor.
            forceRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the worker thread in the middle of the query.
        if (forceRefreshTask != null && !forceRefreshTask.isCancelled()) {
            forceRefreshTask.cancel(true);
        }
    }

    /**
     * Stored as the row view's tag, so a recycled row skips the findViewById lookups. position is
     * rewritten on every bind.
     */
    private static class QuestionsViewHolder {
        public TextView textQuestion;
        public AutoResizeTextView textYes;
        public AutoResizeTextView textNo;
        public EditText editTextWhat;
        public AnimCheckBox checkBoxYes;
        public AnimCheckBox checkBoxNo;
        public RelativeLayout contentLayout;
        public ImageView edit;
        public ImageView delete;
        public int position;
    }

    /**
     * Adaptador para el listView de las preguntas.
     */
    private class QuestionsAdapter extends ArrayAdapter<QuestionsParse> {
        private LayoutInflater mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public QuestionsAdapter(List<QuestionsParse> questionsArray) {
            super(QuestionsActivity.this, R.layout.row_question, questionsArray);
        }

        @Override
        public int getViewTypeCount() {
            // Must match the range of getItemViewType: its values 0 and 1 make two types.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Even and odd rows are recycled in separate pools. For example, position 5 gives type
            // 1, so it only reuses a row last shown at an odd position. Both types inflate the
            // same layout.
            return position % 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuestionsViewHolder holder;


            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_question, parent, false);
                holder = new QuestionsViewHolder();
                holder.textQuestion = convertView.findViewById(R.id.textQuestion);
                holder.textYes = convertView.findViewById(R.id.textYes);
                // The typefaces are set only when a row is inflated, because a recycled row keeps
                // them.
                holder.textYes.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_PIER_REGULAR));
                holder.textNo = convertView.findViewById(R.id.textNo);
                holder.textNo.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_PIER_REGULAR));
                holder.editTextWhat = convertView.findViewById(R.id.editTextWhat);
                holder.checkBoxYes = convertView.findViewById(R.id.checkBoxYes);
                holder.checkBoxNo = convertView.findViewById(R.id.checkBoxNo);
                holder.contentLayout = convertView.findViewById(R.id.contentLayout);
                holder.delete = convertView.findViewById(R.id.delete);
                holder.edit = convertView.findViewById(R.id.edit);
                holder.position = position;
                convertView.setTag(holder);
            } else {
                holder = (QuestionsViewHolder) convertView.getTag();
            }
            final QuestionsParse item = getItem(position);
            holder.position = position;
            holder.textQuestion.setText(item.getQuestion());
            holder.textYes.reAdjust();
            holder.textYes.setText(item.getLabelYes());
            holder.textNo.reAdjust();
            holder.textNo.setText(item.getLabelNo());
            holder.editTextWhat.setHint(item.getLabelOther());

            // The listeners are detached before the saved answer is restored, so restoring a
            // recycled row's boxes can't reach listeners bound to the item that row showed before.
            holder.checkBoxYes.setOnCheckedChangeListener(null);
            holder.checkBoxNo.setOnCheckedChangeListener(null);
            // A yes answer is checked first. At most one box ends up ticked, and neither is ticked
            // if the user hasn't answered.
            if (item.inYesArray(userId)) {
                holder.checkBoxYes.setChecked(true, false);
                holder.checkBoxNo.setChecked(false, false);
            } else if (item.inNoArray(userId)) {
                holder.checkBoxNo.setChecked(true, false);
                holder.checkBoxYes.setChecked(false, false);
            } else {
                holder.checkBoxNo.setChecked(false, false);
                holder.checkBoxYes.setChecked(false, false);
            }
            //Si la pregunta tiene una posible respuesta, se muestra
            if (item.getLabelOther() != null && !item.getLabelOther().isEmpty()) {
                holder.editTextWhat.setVisibility(View.VISIBLE);
                holder.editTextWhat.setHint(item.getLabelOther());
                // A saved comment is shown only if the user answered yes; otherwise the field is
                // emptied, so a recycled row does not keep another question's text.
                String previousComment = item.getYesComment(userId);
                if(item.inYesArray(userId) && previousComment!=null){
                    holder.editTextWhat.setText(previousComment);
                } else {
                    holder.editTextWhat.setText("");
                }
            } else {
                //Si no se esconde
                holder.editTextWhat.setVisibility(View.GONE);
            }

            //Si se acepta la respuesta, se posibilita la escritura en el editTextWhat
            if (item.inYesArray(userId)) {
                holder.editTextWhat.setEnabled(true);
                final QuestionsViewHolder rowHolder = holder;
                holder.editTextWhat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                item.addYesComment(userId, rowHolder.editTextWhat.getText().toString());
                            }
                            return false;
                    };});
            } else {
                holder.editTextWhat.setEnabled(false);
            }
            // A final copy of the holder is needed so the anonymous listeners below can reach this
            // row's boxes.
            final QuestionsViewHolder rowHolder = holder;
            holder.checkBoxYes.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
                @Override
                public void onChange(boolean isChecked) {
                    // Unticking yes while no is also unticked ticks yes again, so an answer given
                    // once can be switched to no but never cleared.
                    if (!isChecked && !rowHolder.checkBoxNo.isChecked()) {
                        rowHolder.checkBoxYes.setChecked(true);
                    } else if (isChecked) {
                        rowHolder.checkBoxNo.setChecked(false);
                        // isAnswered is checked before addYes records the answer, so the
                        // pending-alert count drops only on a non-novio's first answer and not
                        // when they later switch between yes and no.
                        if (!item.isAnswered(userId) && !mWeddingUserParse.isNovio()) {
                            mWedding.reducePendingAlerts();
                            setAlerts();
                        }
                        item.addYes(userId);
                        // Rebinding the rows enables the comment field and refreshes the other box
                        // for this item.
                        QuestionsAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            holder.checkBoxNo.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
                @Override
                public void onChange(boolean isChecked) {
                    // This mirrors the yes listener: no can't be unticked unless yes is ticked.
                    if (!isChecked && !rowHolder.checkBoxYes.isChecked()) {
                        rowHolder.checkBoxNo.setChecked(true);
                    }

                    if (isChecked) {
                        rowHolder.checkBoxYes.setChecked(false);
                        // This uses the same first-answer rule as the yes box, checked before
                        // addNo records the answer.
                        if (!item.isAnswered(userId) && !mWeddingUserParse.isNovio()) {
                            mWedding.reducePendingAlerts();
                            setAlerts();
                        }
                        item.addNo(userId);
                        QuestionsAdapter.this.notifyDataSetChanged();
                    }
                }
            });


            if (editionActive) {
                holder.edit.setVisibility(View.VISIBLE);
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the question's object id, which makes the editor load that
                        // question and open in edit mode.
                        QuestionsEditActivity.startActivityToEdit(QuestionsActivity.this, item.getObjectId());
                    }
                });

                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete needs confirmation first. Choosing no just closes the dialog
                        // and changes nothing.
                        new AlertDialog.Builder(QuestionsActivity.this)
                                .setTitle(getString(R.string.question_confirm_delete))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The row is removed from the adapter's own list once the
                                        // server delete succeeds; a failed delete is reported (deleteAll,
                                        // as deleteInBackground reports success even on failure).
                                        ParseObject.deleteAllInBackground(Collections.singletonList(item), new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    QuestionsAdapter.this.remove(item);
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    UtilsDialogs.showOkDialog(QuestionsActivity.this, getString(R.string.error), e.getMessage());
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            } else {
                // Outside edit mode both icons are hidden, so a recycled row doesn't keep icons
                // from an earlier edit-mode bind.
                holder.edit.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

}
