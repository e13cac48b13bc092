/*
 * Covers posting a text: the length check, the characters-left counter, the privacy choice, and a
 * save that fails. The first test starts from WallActivity, picks item 4 of the add-post dialog
 * and builds PostTextActivity from the intent that click asked for. It then checks the stored
 * FileParse and, after handing the result back, the wall list. The second test opens the post
 * screen directly with an empty file list in the session and points Parse at a dead address, so
 * the save fails.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.PostTextActivity;
import com.oblatia.laputasuegra.activity.wall.WallActivity;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.parse.ParseConfig;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class PostTextTest extends AppTestBase {

    @Test
    public void textLengthIsCheckedAndTextIsPostedWithItsPrivacy() throws Exception {
        ParseConfig.get();
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse guest = signUp("Invitado");
        join(wedding.getCodeGuest());
        WallActivity wall = Robolectric.buildActivity(WallActivity.class).setup().get();
        ListView list = wall.findViewById(R.id.listView);
        // Waits until the wall has loaded with no posts, so the new post will be item 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 0);
        wall.findViewById(R.id.addPostView).performClick();
        // Item 4 of the add-post dialog leads to the text post screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Intent intent = shadowOf(wall).getNextStartedActivity();
        PostTextActivity activity = Robolectric.buildActivity(PostTextActivity.class, intent).setup().get();
        waitFor(() -> activity.getWeddingUserParse() != null);
        EditText message = activity.findViewById(R.id.message);
        // The allowed length runs from 2 to 500 characters, so both 1 and 501 characters get this
        // refusal.
        String refused = activity.getString(R.string.error_short_post_text, 2, 500);

        message.setText("a");
        activity.findViewById(R.id.post).performClick();
        assertEquals(refused, dialogMessage());
        // new char[501] holds 501 NUL characters; replacing each with x gives a 501-character
        // text.
        message.setText(new String(new char[501]).replace('\0', 'x'));
        activity.findViewById(R.id.post).performClick();
        assertEquals(refused, dialogMessage());
        assertFalse(activity.isFinishing());

        message.setText("Sí");
        // The counter shows the characters left: 500 minus 2 for Sí gives 498.
        assertEquals("498", ((TextView) activity.findViewById(R.id.tittle)).getText().toString());
        // The not-all label makes the post private, which isPublic being false confirms below.
        activity.findViewById(R.id.privacityTextNotAll).performClick();
        activity.findViewById(R.id.post).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ParseQuery<FileParse> query = ParseQuery.getQuery(FileParse.class).whereEqualTo("wedding", wedding);
        waitFor(() -> query.count() == 1);
        FileParse saved = query.getFirst();
        assertEquals("Sí", saved.getText());
        assertEquals("t", saved.getString(FileParse.FIELD_TYPE));
        assertFalse(saved.isPublic());
        assertEquals(guest.getObjectId(), saved.getUserParse().getObjectId());

        // Handing back RESULT_OK without data makes the wall reload and show the new post first.
        shadowOf(wall).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Sí", ((FileParse) list.getAdapter().getItem(0)).getText());
    }

    @Test
    public void failedSaveShowsTheErrorAndReportsNoPost() throws Exception {
        ParseConfig.get();
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Invitado");
        join(wedding.getCodeGuest());
        // Starts from an empty file list, so the check that nothing was added is exact.
        session.setFiles(new ArrayList<FileParse>());
        PostTextActivity activity = Robolectric.buildActivity(PostTextActivity.class).setup().get();
        waitFor(() -> activity.getWeddingUserParse() != null);
        ((EditText) activity.findViewById(R.id.message)).setText("Hola");

        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        activity.findViewById(R.id.post).performClick();
        // The dialog that opened on save is kept, so the wait can tell when another dialog
        // replaces it.
        Dialog saving = ShadowDialog.getLatestDialog();
        waitFor(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != saving);
        assertFalse(activity.isFinishing());
        assertTrue(session.getFiles().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    /**
     * Reads the latest dialog's message and dismisses the dialog, so the next refusal opens a
     * fresh one.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }
}
