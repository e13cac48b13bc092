/*
 * Drives the wedding information screen and its edit screen under Robolectric against Parse,
 * checking both the views and the objects saved back. Each test sets up a user and wedding through
 * the base class helpers, builds the activity, then polls with waitFor, because loads and saves
 * finish off the main thread. The role decides what is shown: a member joined with the couple's
 * code gets a countdown and can open the editor, while a guest gets a plain date and cannot. Other
 * tests write preference ids by hand to steer which membership is loaded, or hold or break the
 * network to check progress and error dialogs.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.InformationActivity;
import com.oblatia.laputasuegra.activity.InformationEditActivity;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The information screen and the couple's edit of it. */
public class InformationTest extends AppTestBase {

    @Test
    public void coupleSeesCountdownAndEditSavesToServer() throws Exception {
        signUp("Ana");
        WeddingCustomizedParse customized = newWedding(true);
        final WeddingParse wedding = customized.getWeddingParse();
        // The wedding is set 2 days, 3 hours and 30 minutes ahead: (2*24+3)*60+30 = 3090 minutes,
        // and 3090 * 60000 = 185,400,000 ms. Only the "2d . 3h . " prefix is checked below,
        // because the minutes can tick down before the screen renders.
        wedding.setDate(new Date(System.currentTimeMillis() + ((2 * 24 + 3) * 60 + 30) * 60000L));
        wedding.save();
        // Joining with the couple's code makes the current user a couple member, which is what
        // lets the optional action open the editor further down.
        join(wedding.getCodeNovio());

        // setup() takes the activity through create, start and resume, but the wedding data
        // arrives later, so the checks that follow poll instead of reading at once.
        final InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        waitFor(() -> text(information, R.id.toGo).startsWith("2d . 3h . "));
        assertEquals(customized.getMarryName(), text(information, R.id.name));
        assertEquals(View.VISIBLE, information.findViewById(R.id.faltan).getVisibility());

        // For a couple member the optional action starts InformationEditActivity; the captured
        // intent is then used to build that screen, since Robolectric does not launch it by
        // itself.
        information.findViewById(R.id.actionOptional).performClick();
        Intent next = shadowOf(information).getNextStartedActivity();
        assertEquals(InformationEditActivity.class.getName(), next.getComponent().getClassName());
        final InformationEditActivity edit = Robolectric.buildActivity(InformationEditActivity.class, next).setup().get();
        // The fields are typed only after the stored name has filled the form.
        waitFor(() -> text(edit, R.id.name).length() > 0);
        ((EditText) edit.findViewById(R.id.name)).setText("Luis y Marta");
        ((EditText) edit.findViewById(R.id.title)).setText("Nos casamos");
        // A new wedding starts with the countdown on, as the first screen showed, so one click
        // turns it off; the saved getMarryCountdown() false confirms this.
        edit.findViewById(R.id.checkBoxCountdown).performClick();
        // Tapping the date adds the SlideDateTimePicker fragment, and picker() returns null until
        // its dialog exists.
        edit.findViewById(R.id.dateText).performClick();
        waitFor(() -> picker(edit) != null);
        AlertDialog picker = picker(edit);
        // Calendar months are zero-based, so MAY here is 17 May 2031, which the screen shows as
        // "17.05.31 - " plus the time and the server stores as 17/05/31.
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2031, Calendar.MAY, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(edit, R.id.dateText).startsWith("17.05.31 - "));
        // The editor finishes after a save, so isFinishing() marks that the customized object was
        // written.
        edit.findViewById(R.id.save).performClick();
        waitFor(() -> edit.isFinishing());

        // The local datastore hands back the app's own instance: not dirty means the server has it.
        WeddingCustomizedParse saved = ParseQuery.getQuery(WeddingCustomizedParse.class).get(customized.getObjectId());
        assertFalse(saved.isDirty());
        assertEquals("Luis y Marta", saved.getMarryName());
        assertEquals("Nos casamos", saved.getMarryTitle());
        assertFalse(saved.getMarryCountdown());
        // The wedding's date is saved without waiting for it.
        waitFor(() -> {
            // Each poll queries the wedding again and passes only when it is clean and carries the
            // picked day.
            WeddingParse savedWedding = ParseQuery.getQuery(WeddingParse.class).get(wedding.getObjectId());
            return !savedWedding.isDirty() && "17/05/31".equals(new SimpleDateFormat("dd/MM/yy").format(savedWedding.getDate()));
        });
    }

    @Test
    public void guestSeesDateWithoutCountdownAndCannotEdit() throws Exception {
        signUp("Ana");
        WeddingCustomizedParse customized = newWedding(true);
        // With the countdown off and saved before anyone joins, the screen must show the date
        // instead.
        customized.setMarryCountdown(false);
        customized.save();
        WeddingParse wedding = customized.getWeddingParse();
        join(wedding.getCodeGuest());

        final InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // The expected text is formatted from the same Date with dd/MM/yy HH:mm, so it matches the
        // toGo field exactly.
        final String date = new SimpleDateFormat("dd/MM/yy HH:mm").format(wedding.getDate());
        waitFor(() -> date.equals(text(information, R.id.toGo)));
        assertEquals(View.INVISIBLE, information.findViewById(R.id.faltan).getVisibility());

        information.findViewById(R.id.actionOptional).performClick();
        // For a guest the same tap starts nothing.
        assertNull(shadowOf(information).getNextStartedActivity());
    }

    @Test
    public void theStoredMembershipIsLoadedAfterSwitchingWeddings() throws Exception {
        signUp("Ana");
        // The user first joins another wedding as a guest, so a membership other than the stored
        // one exists.
        join(newWedding(true).getWeddingParse().getCodeGuest());
        WeddingCustomizedParse other = newWedding(true);
        // A couple membership in a second wedding is made straight through ParseManager, and its
        // three ids are written to preferences as a switch of wedding leaves them.
        WeddingUserParse member = session.getParseManager().addWedding(other.getWeddingParse().getCodeNovio());
        session.getPreferencesManager().setWeddingId(other.getWeddingParse().getObjectId());
        session.getPreferencesManager().setWeddingCustomizeId(other.getObjectId());
        session.getPreferencesManager().setWeddingUserId(member.getObjectId());

        final InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        waitFor(() -> information.getWeddingUserParse() != null);
        assertEquals(member.getObjectId(), information.getWeddingUserParse().getObjectId());
        // The role "n" tells the loaded membership apart from the guest membership in the first
        // wedding.
        assertEquals("n", information.getWeddingUserParse().getFieldRol());
    }

    @Test
    public void aMissingMembershipIsReportedAsALoadFailure() throws Exception {
        signUp("Ana");
        WeddingCustomizedParse customized = newWedding(true);
        session.getPreferencesManager().setWeddingId(customized.getWeddingParse().getObjectId());
        session.getPreferencesManager().setWeddingCustomizeId(customized.getObjectId());
        // The "x" prefix with unique() gives a membership id that no object has, so the load fails
        // and the screen reports it with the connection_required message.
        session.getPreferencesManager().setWeddingUserId("x" + unique());

        final InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        final String failure = information.getString(R.string.connection_required);
        waitFor(() -> failure.equals(dialogMessage()));
    }

    @Test
    public void leavingWhileTheWeddingLoadsClosesTheProgressAndDropsTheResult() throws Exception {
        // No one signs in and all three ids are made up: the load never has to succeed, only to be
        // pending when the screen goes.
        session.getPreferencesManager().setWeddingId("x" + unique());
        session.getPreferencesManager().setWeddingCustomizeId("x" + unique());
        session.getPreferencesManager().setWeddingUserId("x" + unique());
        // The load is held until the screen is gone, as a slow network would hold it.
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask runnable is added to the list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class).setup();
        // Right after setup, the newest dialog is the load's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Tearing the activity down must dismiss the progress dialog itself while the load is
        // still pending.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Running the held loads and idling the main looper delivers their results after the
        // activity is destroyed.
        for (Runnable load : held) {
            load.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog is still the progress one, so the late result opened no new dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void editKeepsTheHeaderChoiceOnRecreationAndShowsFailures() throws Exception {
        signUp("Ana");
        WeddingCustomizedParse customized = newWedding(true);
        join(customized.getWeddingParse().getCodeNovio());
        // The controller is kept so that recreate() can be called on it.
        ActivityController<InformationEditActivity> controller = Robolectric.buildActivity(InformationEditActivity.class).setup();
        waitFor(() -> text(controller.get(), R.id.name).length() > 0);
        // The right arrow switches to the custom header, which is the choice that must survive
        // recreation.
        controller.get().findViewById(R.id.rightArrow).performClick();

        // Recreated, e.g. on rotation, it keeps the custom header the couple chose.
        InformationEditActivity edit = controller.recreate().get();
        waitFor(() -> text(edit, R.id.name).length() > 0);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.customHeaderLayout).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.defaultHeaderLayout).getVisibility());

        // A picked image that cannot be read ends the wait with an error.
        edit.findViewById(R.id.photo).performClick();
        // The photo tap starts a picker for a result, and receiveResult answers it with a file URI
        // in a folder that does not exist, so reading the image fails.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nonexistent/" + unique() + ".jpg"))));
        // At this point the newest dialog is the wait shown while the image is read.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        assertEquals(edit.getString(R.string.file_read_error), dialogMessage());

        // A save that fails shows its error and keeps the edits on screen.
        ((EditText) edit.findViewById(R.id.name)).setText("Luis y Marta");
        // Pointing Parse at a local port where nothing listens makes the save fail quickly.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        edit.findViewById(R.id.save).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // Either outcome ends the wait: finishing on success, or a new dialog on failure; the
        // asserts then require the failure.
        waitFor(() -> edit.isFinishing() || ShadowDialog.getLatestDialog() != saving);
        assertFalse(edit.isFinishing());
        assertFalse(saving.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    /**
     * Returns the message text of the newest dialog, or null when there is no dialog or it has no
     * android.R.id.message view; a null result lets waitFor keep polling.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Finds the picker fragment by its tag and returns its dialog, or null until the fragment has
     * been added.
     */
    private static AlertDialog picker(InformationEditActivity edit) {
        DialogFragment fragment = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * EditText is a TextView, so the same cast reads both display fields and input fields.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
