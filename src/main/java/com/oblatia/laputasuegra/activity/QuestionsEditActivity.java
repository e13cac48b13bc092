/*
 * Creates a new question or edits an existing one, depending on whether the launching intent
 * carries a question id. In edit mode the question is fetched on a background thread, and the
 * screen closes if it isn't found; otherwise a new question tied to the current wedding is
 * created. initViews fills the form from mQuestion, and save copies the four fields back, saves in
 * the background and closes only on success. The static editing flag is set in onWeddingLoaded and
 * read by initViews, so it must be set before initViews runs.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Clase que edita o escribe nuevas preguntas.
 */

public class QuestionsEditActivity extends WeddingActivity {
    /**
     * The intent extra key. QuestionsActivity sets it through startActivityToEdit with the row's
     * object id.
     */
    protected static final String QUESTION_ID = "QUESTION_ID";
    /**
     * Static, so every instance shares it. It is set on each onWeddingLoaded, before initViews
     * reads it.
     */
    private static boolean editing;
    private QuestionsParse mQuestion;
    private AsyncTask<Void, Void, Boolean> loadQuestionTask;
    private EditText question;
    private EditText answerA;
    private EditText answerB;
    private TextView optional;
    private TextView save;


    public static void startActivity(final Activity activity) {
        final Intent intent = new Intent(activity, QuestionsEditActivity.class);
        activity.startActivity(intent);
    }

    public static void startActivityToEdit(final Activity activity, final String questionId) {
        final Intent intent = new Intent(activity, QuestionsEditActivity.class);
        intent.putExtra(QUESTION_ID, questionId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_edit);
    }

    @Override
    protected void onWeddingLoaded() {
        // Only whether the extra is present decides the mode.
        if (getIntent().getStringExtra(QUESTION_ID) != null) {
            QuestionsEditActivity.editing = true;
        } else {
            QuestionsEditActivity.editing = false;
        }

        if (QuestionsEditActivity.editing) {
            progress.show();
            loadQuestionTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(final Void... params) {
                    // The task always returns true; onPostExecute decides what to do by whether
                    // mQuestion was found.
                    mQuestion = QuestionsParse.findQuestion(getIntent().getStringExtra(QUESTION_ID));
                    return true;
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    progress.dismiss();
                    if (mQuestion != null) {
                        initViews();
                    } else {
                        // If the question isn't found, the screen closes with no message.
                        finish();
                    }
                }
            };
            loadQuestionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The new question is bound to the wedding but isn't stored until save is tapped.
            mQuestion = new QuestionsParse(mWedding);
            initViews();
        }
    }

    private void initViews() {
        setBackActionBar(getString(R.string.drawer_questions));
        this.question = findViewById(R.id.question);
        this.answerA = findViewById(R.id.answerA);
        this.answerB = findViewById(R.id.answerB);
        this.optional = (EditText) findViewById(R.id.optional);
        // In edit mode the form starts with the stored texts, so saving without changes writes
        // back the same values.
        if (QuestionsEditActivity.editing) {
            ((TextView) mCustomBar.findViewById(R.id.actionTitle)).setText(R.string.edit_question_title);
            question.setText(mQuestion.getQuestion());
            answerA.setText(mQuestion.getLabelYes());
            answerB.setText(mQuestion.getLabelNo());
            optional.setText(mQuestion.getLabelOther());
        } else {
            ((TextView) mCustomBar.findViewById(R.id.actionTitle)).setText(R.string.new_question_title);
        }

        save = findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The form is copied into mQuestion only when save is tapped. Leaving the screen
                // any other way stores nothing.
                setQuestionValues();
                progress.show();
                mQuestion.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The screen closes only once the save succeeded; a failure is shown and
                        // the typed question stays on screen.
                        progress.dismiss();
                        if (e == null) {
                            // finish only runs after a successful save. On failure the error is
                            // shown and the typed texts stay in the form.
                            finish();
                        } else {
                            UtilsDialogs.showOkDialog(QuestionsEditActivity.this, getString(R.string.error), e.getMessage());
                        }
                    }
                });

            }

        });
    }


    /**
     * All four fields are copied exactly as typed, empty ones included. An empty optional label
     * makes QuestionsActivity hide that question's comment field.
     */
    private void setQuestionValues() {
        mQuestion.setQuestion(question.getText().toString());
        mQuestion.setLabelYes(answerA.getText().toString());
        mQuestion.setLabelNo(answerB.getText().toString());
        mQuestion.setLabelOther(optional.getText().toString());

    }


}
