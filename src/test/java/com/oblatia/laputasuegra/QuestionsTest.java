/*
 * Exercises the questions list and editor against the Parse server, using the base class's
 * sign-up, wedding and join helpers. The guest test answers through list rows and checks two
 * things: the pending-question count on the joined wedding, and, through onServer, the yes, no and
 * yes_comment arrays stored on the server. The couple test turns on edit mode, adds a question,
 * then edits and deletes it. openEditor pauses and stops the list the way leaving it would, so
 * each later restart().resume() runs the list's return path. The other two tests check how a
 * reused row view is bound and what happens when a save cannot reach the test server.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lguipeng.library.animcheckbox.AnimCheckBox;
import com.oblatia.laputasuegra.activity.QuestionsActivity;
import com.oblatia.laputasuegra.activity.QuestionsEditActivity;
import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

public class QuestionsTest extends AppTestBase {

    /**
     * Saves one question of the wedding with fixed yes and no labels. order decides its row: order
     * 1 is read at row 0 and order 2 at row 1. labelOther is a text such as "¿Cuál?" for questions
     * that take a comment, and "" for the bus question.
     */
    private static QuestionsParse question(WeddingParse wedding, String text, int order, String labelOther) throws Exception {
        QuestionsParse question = new QuestionsParse(wedding);
        question.setQuestion(text);
        question.setLabelYes("Sí");
        question.setLabelNo("No");
        question.setLabelOther(labelOther);
        question.put(QuestionsParse.FIELD_ORDER, order);
        // Empty answer lists, so the server knows these array columns before any answer.
        question.getYesArray();
        question.getNoArray();
        question.getYesCommentArray();
        // A blocking save, so the question is on the server before any activity queries it.
        question.save();
        return question;
    }

    /** How many copies of the question on the server hold the value in the array field. */
    private static int onServer(QuestionsParse question, String field, String value) throws Exception {
        // Counts copies that have this objectId and also hold value in the array field, so the
        // result is 0 or 1. For example, after the guest switches from yes to no, "no" must give 1
        // and "yes" 0, which shows the answer moved rather than being added twice.
        return ParseQuery.getQuery(QuestionsParse.class).whereEqualTo("objectId", question.getObjectId())
                .whereContainsAll(field, Collections.singletonList(value)).count();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call, so a row fetched
        // before a click shows the old state. The tests fetch the row again after each click.
        return list.getAdapter().getView(position, null, list);
    }

    private static View bar(QuestionsActivity activity, int id) {
        // The custom action bar view holds both the alerts badge and the edit-mode toggle.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    @Test
    public void guestAnswersKeepOneAnswerSaveTheCommentAndLowerTheBadge() throws Exception {
        UserParse guest = signUp("Invitado");
        // The guest's id is the value stored in the answer arrays; a comment is stored as id +
        // "##" + text.
        final String id = guest.getObjectId();
        WeddingParse wedding = newWedding(false).getWeddingParse();
        QuestionsParse menu = question(wedding, "¿Menú especial?", 1, "¿Cuál?");
        question(wedding, "¿Autobús?", 2, "");
        // The wedding as returned by join. Its pending count starts at 2, one for each saved
        // question.
        WeddingParse loaded = join(wedding.getCodeGuest()).getFieldWedding();

        QuestionsActivity activity = Robolectric.buildActivity(QuestionsActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        // The list and badge fill in asynchronously, so checking the count before both are ready
        // would race.
        waitFor(() -> list.getAdapter() != null && bar(activity, R.id.alerts).getVisibility() == View.VISIBLE);
        assertEquals(2, (int) loaded.getPendingQuestions());

        // Yes, then no: the first answer lowers the badge count, the change does not.
        row(list, 0).findViewById(R.id.checkBoxYes).performClick();
        // Checked right after the click without waiting, so the count drops at once on the loaded
        // wedding, from 2 to 1.
        assertEquals(1, (int) loaded.getPendingQuestions());
        View menuRow = row(list, 0);
        assertTrue(((AnimCheckBox) menuRow.findViewById(R.id.checkBoxYes)).isChecked());
        menuRow.findViewById(R.id.checkBoxNo).performClick();
        assertEquals(1, (int) loaded.getPendingQuestions());
        // The server save runs in the background, so the test waits for "no" to hold the id before
        // checking that "yes" no longer does.
        waitFor(() -> onServer(menu, "no", id) == 1);
        assertEquals(0, onServer(menu, "yes", id));

        // Yes again, with a comment typed and confirmed with the keyboard's Done.
        row(list, 0).findViewById(R.id.checkBoxYes).performClick();
        EditText what = row(list, 0).findViewById(R.id.editTextWhat);
        assertTrue(what.isEnabled());
        what.setText("Vegetariano");
        // Done on the keyboard is what sends the typed comment; the test then waits for
        // "id##Vegetariano" in yes_comment.
        what.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> onServer(menu, "yes_comment", id + "##Vegetariano") == 1);
        assertEquals(1, onServer(menu, "yes", id));
        assertEquals(0, onServer(menu, "no", id));

        // Answering the last open question clears the badge.
        row(list, 1).findViewById(R.id.checkBoxNo).performClick();
        assertEquals(0, (int) loaded.getPendingQuestions());
        assertEquals(View.GONE, bar(activity, R.id.alerts).getVisibility());
    }

    @Test
    public void coupleAddsEditsAndDeletesAQuestion() throws Exception {
        signUp("Novia");
        WeddingParse wedding = newWedding(false).getWeddingParse();
        // Joining with the code from getCodeNovio enters as the couple, whose action bar offers
        // the edit-mode toggle used below.
        join(wedding.getCodeNovio());
        ActivityController<QuestionsActivity> controller = Robolectric.buildActivity(QuestionsActivity.class).setup();
        QuestionsActivity activity = controller.get();
        final ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);

        // Add: edit mode, the header row, the form.
        bar(activity, R.id.actionOptional).performClick();
        // In edit mode the header row starts the editor for a new question.
        activity.findViewById(R.id.headerLayout).performClick();
        QuestionsEditActivity add = openEditor(controller);
        ((EditText) add.findViewById(R.id.question)).setText("¿Traes pareja?");
        ((EditText) add.findViewById(R.id.answerA)).setText("Sí");
        ((EditText) add.findViewById(R.id.answerB)).setText("No");
        ((EditText) add.findViewById(R.id.optional)).setText("¿Nombre?");
        add.findViewById(R.id.save).performClick();
        waitFor(add::isFinishing);
        List<QuestionsParse> saved = ParseQuery.getQuery(QuestionsParse.class)
                .whereEqualTo(QuestionsParse.FIELD_WEDDING, wedding).whereEqualTo(QuestionsParse.FIELD_ACTIVE, true)
                .whereEqualTo("question", "¿Traes pareja?").whereEqualTo("label_other", "¿Nombre?").find();
        assertEquals(1, saved.size());

        // Edit: the list reloads on return, the row's edit button opens the question filled in.
        controller.restart().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.edit).performClick();
        QuestionsEditActivity edit = openEditor(controller);
        EditText text = edit.findViewById(R.id.question);
        assertEquals("¿Traes pareja?", text.getText().toString());
        text.setText("¿Vienes con pareja?");
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);
        // The same objectId now carries the new text, which shows the edit updated the question
        // instead of creating a second one.
        assertEquals(1, ParseQuery.getQuery(QuestionsParse.class).whereEqualTo("objectId", saved.get(0).getObjectId())
                .whereEqualTo("question", "¿Vienes con pareja?").count());

        // Delete: the row's delete button, confirmed.
        controller.restart().resume();
        // Waits until the reloaded row shows the edited text, so the delete below acts on the
        // updated question.
        waitFor(() -> "¿Vienes con pareja?".equals(((TextView) row(list, 0).findViewById(R.id.textQuestion)).getText().toString()));
        row(list, 0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The count has no active filter, so 0 means the question is gone from the server, not
        // just hidden.
        waitFor(() -> ParseQuery.getQuery(QuestionsParse.class).whereEqualTo(QuestionsParse.FIELD_WEDDING, wedding).count() == 0);
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnQuestionsComment() throws Exception {
        UserParse guest = signUp("Invitado");
        String id = guest.getObjectId();
        WeddingParse wedding = newWedding(false).getWeddingParse();
        QuestionsParse menu = question(wedding, "¿Menú especial?", 1, "¿Cuál?");
        // Stores the guest's yes and comment directly before the activity opens, so row 0 starts
        // with "Vegetariano" filled in.
        menu.put("yes", Collections.singletonList(id));
        menu.put("yes_comment", Collections.singletonList(id + "##Vegetariano"));
        menu.save();
        question(wedding, "¿Autobús?", 2, "");
        question(wedding, "¿Alergias?", 3, "¿Cuáles?");
        join(wedding.getCodeGuest());

        QuestionsActivity activity = Robolectric.buildActivity(QuestionsActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        View menuRow = row(list, 0);
        assertEquals("Vegetariano", ((EditText) menuRow.findViewById(R.id.editTextWhat)).getText().toString());
        // Rows 0 and 2 share a view type, so the list hands row 0's view to the unanswered question.
        View recycled = list.getAdapter().getView(2, menuRow, list);
        assertEquals("", ((EditText) recycled.findViewById(R.id.editTextWhat)).getText().toString());
    }

    @Test
    public void aQuestionThatCannotBeSavedKeepsTheEditorOpenAndSaysSo() throws Exception {
        signUp("Novia");
        join(newWedding(false).getWeddingParse().getCodeNovio());
        // Started without an intent, so the editor opens for a new question.
        QuestionsEditActivity add = Robolectric.buildActivity(QuestionsEditActivity.class).setup().get();
        // The form binds its save listener asynchronously, and clicking any earlier would do
        // nothing.
        waitFor(() -> add.findViewById(R.id.save).hasOnClickListeners());
        ((EditText) add.findViewById(R.id.question)).setText("¿Traes pareja?");
        // The server changes only after the form is ready, so only the save goes to the other
        // address.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        add.findViewById(R.id.save).performClick();
        // Waits for either outcome so the test cannot hang. The assertion then requires the dialog
        // branch, with the editor still open.
        waitFor(() -> add.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(add.isFinishing());
    }

    /** The editor the list just started, opened as the framework does, once its form is bound. */
    private static QuestionsEditActivity openEditor(ActivityController<QuestionsActivity> list) throws Exception {
        // Takes the intent the list just started and checks that it targets the editor.
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(QuestionsEditActivity.class.getName(), started.getComponent().getClassName());
        // The list is paused and stopped as leaving it would do, so the caller's later
        // restart().resume() runs its reload.
        list.pause().stop();
        // Builds the editor with the started intent, so any extras, such as the question to edit,
        // reach it.
        QuestionsEditActivity editor = Robolectric.buildActivity(QuestionsEditActivity.class, started).setup().get();
        waitFor(() -> editor.findViewById(R.id.save).hasOnClickListeners());
        return editor;
    }
}
