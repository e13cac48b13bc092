/*
 * Covers the options dialog of a post opened in DetailsActivity: making the post private, deleting
 * it, blocking a guest and reporting, including what each does when the server fails. Tests create
 * users, a wedding and posts through the base helpers, open the details screen, then open the
 * options fragment (tag txn_tag) and click its views. Confirmations go through answerYes, which
 * waits for a dialog message and presses yes. Outcomes are read back from the server (the file,
 * the wedding's blocked list, alerts) or counted as toasts. The report tests store their own EULA
 * rows under a fresh language, so that only their rows match.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.oblatia.laputasuegra.activity.DetailsActivity;
import com.oblatia.laputasuegra.activity.ReportActivity;
import com.oblatia.laputasuegra.model.AlertParse;
import com.oblatia.laputasuegra.model.EulaParse;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PostOptionsTest extends AppTestBase {

    @Test
    public void ownerMakesThePostPrivateThenDeletesIt() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Autora");
        // Creates a public text post of type t, which the steps below make private and then
        // delete.
        FileParse file = post(join(wedding.getCodeGuest()), "t", "Mi post", true);
        DetailsActivity activity = openDetails(file);

        // The not-all privacy label asks for confirmation (dialog_share_novios) before the post is
        // saved as private.
        openOptions(activity).findViewById(R.id.privacityTextNotAll).performClick();
        answerYes(R.string.dialog_share_novios);
        assertFalse(ParseQuery.getQuery(FileParse.class).get(file.getObjectId()).isPublic());

        openOptions(activity).findViewById(R.id.dialogDelete).performClick();
        // Two dialogs follow, first the warning and then the deleted notice; after the second is
        // confirmed, the test expects the screen to finish.
        answerYes(R.string.dialog_delete_warning);
        answerYes(R.string.dialog_deleted);
        // Counted rather than fetched, because ParseQuery.get throws when the object is gone.
        assertEquals(0, ParseQuery.getQuery(FileParse.class).whereEqualTo("objectId", file.getObjectId()).count());
        waitFor(activity::isFinishing);
    }

    @Test
    public void coupleBlocksAndUnblocksAGuestButNotTheCouple() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        // The guest and the partner are kept so their ids can be looked up in the blocked list.
        // The last signUp joins with the couple code and acts as the couple.
        UserParse guest = signUp("Invitado");
        FileParse guestPost = post(join(wedding.getCodeGuest()), "t", "Hola", true);
        UserParse partner = signUp("Novio");
        FileParse partnerPost = post(join(wedding.getCodeNovio()), "t", "Gracias", true);
        signUp("Novia");
        join(wedding.getCodeNovio());

        TextView block = openOptions(openDetails(guestPost)).findViewById(R.id.dialogBlock);
        block.performClick();
        // The first click blocks the guest and the label turns to unblock; a second click takes
        // the id out of the list again.
        waitFor(() -> blockedOnServer(wedding).contains(guest.getObjectId()));
        waitFor(() -> block.getText().toString().equals(app.getString(R.string.dialog_unblock_button)));
        block.performClick();
        waitFor(() -> !blockedOnServer(wedding).contains(guest.getObjectId()));

        // The partner joined with the couple code, so blocking is refused with the
        // dialog_block_novio toast and the id never enters the list.
        openOptions(openDetails(partnerPost)).findViewById(R.id.dialogBlock).performClick();
        waitFor(() -> app.getString(R.string.dialog_block_novio).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(blockedOnServer(wedding).contains(partner.getObjectId()));
    }

    @Test
    public void ownersOptionsThatFailToSaveChangeNothingAndSaySo() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Autora");
        DetailsActivity activity = openDetails(post(join(wedding.getCodeGuest()), "t", "Mi post", true));
        View options = openOptions(activity);
        // Set after the options are open, so opening still works and only the later saves fail.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");

        SwitchButton privacy = options.findViewById(R.id.privacySwitch);
        options.findViewById(R.id.privacityTextNotAll).performClick();
        // Each failure shows one toast, so counts 1 to 4 mark the four failed actions in order.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // The switch is off again and still enabled, so the failed change was undone and can be
        // tried again.
        assertFalse(privacy.isChecked());
        assertTrue(privacy.isEnabled());
        // The post is public again, so the label starts another change.
        options.findViewById(R.id.privacityTextNotAll).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);

        options.findViewById(R.id.dialogDelete).performClick();
        answerYes(R.string.dialog_delete_warning);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The deleted notice must not have appeared, since nothing was deleted.
        assertNotEquals(app.getString(R.string.dialog_deleted), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // Calls the fragment's result handler directly with request code 100, as if the report
        // screen had answered with a made-up eulaId. The alert cannot be saved, so the response
        // title Gracias must not be shown.
        options(activity).onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("eulaId", "e" + unique())
                .putExtra("responseTitle", "Gracias").putExtra("responseContent", "Lo revisaremos"));
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertNotEquals("Gracias", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void blockingThatFailsChangesNothingAndSaysSo() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Invitado");
        FileParse guestPost = post(join(wedding.getCodeGuest()), "t", "Hola", true);
        signUp("Novia");
        join(wedding.getCodeNovio());
        // The couple may read the wedding but not write it: the server refuses its save.
        ParseACL readOnly = new ParseACL();
        readOnly.setPublicReadAccess(true);
        wedding.setACL(readOnly);
        wedding.save();

        TextView block = openOptions(openDetails(guestPost)).findViewById(R.id.dialogBlock);
        block.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // After the refused save the label still offers blocking, so the UI did not switch to
        // unblock.
        assertEquals(app.getString(R.string.dialog_block_button), block.getText().toString());

        // The role lookup fails (no network): nobody is blocked and nothing crashes.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        block.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.dialog_block_button), block.getText().toString());
    }

    @Test
    public void guestReportsAPostWithAReasonFromTheEula() throws Exception {
        // A new language code on each run gives these EULA rows no overlap with other tests. The
        // rows store the code in upper case, which is how the lookup reads it here.
        Locale.setDefault(new Locale("x" + unique()));
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
        // Only the rows of type o become list items, in order, so there are 2 and position 1 is
        // Ofensivo. The title of the r row is later shown as the dialog title.
        List<ParseObject> eula = Arrays.asList(eula(language, 0, "t", "Denunciar", "Elige un motivo"),
                eula(language, 1, "o", "", "Spam"), eula(language, 2, "o", "", "Ofensivo"),
                eula(language, 3, "r", "Gracias", "Lo revisaremos"));
        ParseObject.saveAll(eula);
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Autora");
        FileParse file = post(join(wedding.getCodeGuest()), "t", "Hola", true);
        UserParse reporter = signUp("Invitada");
        join(wedding.getCodeGuest());
        DetailsActivity details = openDetails(file);

        openOptions(details).findViewById(R.id.dialogReport).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ListView reasons = report.findViewById(R.id.listView);
        waitFor(() -> reasons.getAdapter() != null);
        assertEquals(2, reasons.getAdapter().getCount());
        assertEquals("Ofensivo", reasons.getAdapter().getItem(1));
        // Picks position 1 without a row view; the report screen sets its result at once.
        reasons.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        // Robolectric does not deliver activity results, so the report's result is handed to the
        // details screen here, which then saves the alert.
        shadowOf(details).receiveResult(intent, Activity.RESULT_OK, shadowOf(report).getResultIntent());

        ParseQuery<AlertParse> alerts = ParseQuery.getQuery(AlertParse.class).whereEqualTo("file", file);
        waitFor(() -> alerts.count() == 1);
        AlertParse alert = alerts.getFirst();
        // eula index 2 is the Ofensivo row that was chosen.
        assertEquals(eula.get(2).getObjectId(), alert.getEulaParse().getObjectId());
        assertEquals(reporter.getObjectId(), alert.getFromUser().getObjectId());
        assertEquals(file.getObjectId(), alert.getFile().getObjectId());
        waitFor(() -> "Gracias".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void reportRowSkipsEulaEntriesOfOtherTypes() throws Exception {
        Locale.setDefault(new Locale("x" + unique()));
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
        // A row of type x sits between the header and the reasons and must be skipped, so position
        // 1 is still Ofensivo, which is eula index 3.
        List<ParseObject> eula = Arrays.asList(eula(language, 0, "t", "Denunciar", "Elige un motivo"),
                eula(language, 1, "x", "", "Nota"), eula(language, 2, "o", "", "Spam"),
                eula(language, 3, "o", "", "Ofensivo"), eula(language, 4, "r", "Gracias", "Lo revisaremos"));
        ParseObject.saveAll(eula);

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ListView reasons = report.findViewById(R.id.listView);
        waitFor(() -> reasons.getAdapter() != null);
        assertEquals("Ofensivo", reasons.getAdapter().getItem(1));
        reasons.performItemClick(null, 1, 1);
        // The result carries the chosen row's object id in the eulaId extra.
        assertEquals(eula.get(3).getObjectId(), shadowOf(report).getResultIntent().getStringExtra("eulaId"));
    }

    @Test
    public void reportScreenInALanguageWithoutTermsOpensEmpty() throws Exception {
        Locale.setDefault(new Locale("x" + unique()));
        // No rows exist for this fresh language, so once the progress bar is gone the list must
        // still have no adapter.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        waitFor(() -> report.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(null, ((ListView) report.findViewById(R.id.listView)).getAdapter());
    }

    /** Waits for the dialog with this message and presses its yes button. */
    private void answerYes(int message) throws Exception {
        waitFor(() -> app.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the post's options dialog from its details and returns its view. */
    private View openOptions(DetailsActivity activity) throws Exception {
        activity.findViewById(R.id.btn_options).performClick();
        // The fragment and its view appear later than the click, so both are polled for.
        waitFor(() -> options(activity) != null && options(activity).getView() != null);
        return options(activity).getView();
    }

    /**
     * Finds the options fragment by the tag it is shown under; returns null until it has been
     * shown.
     */
    private static Fragment options(DetailsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("txn_tag");
    }

    private static List<Object> blockedOnServer(WeddingParse wedding) throws Exception {
        // Not on the server until the first block is saved.
        List<Object> blocked = ParseQuery.getQuery("Wedding").get(wedding.getObjectId()).getList(WeddingParse.FIELD_USERS_BLOCKED);
        return blocked == null ? Collections.emptyList() : blocked;
    }

    /**
     * Builds an unsaved EULA row; callers store the whole batch with saveAll.
     */
    private static ParseObject eula(String language, int order, String type, String title, String content) {
        EulaParse row = new EulaParse();
        row.put("language", language);
        row.put("order", order);
        row.put(EulaParse.FIELD_TYPE, type);
        row.put(EulaParse.FIELD_TITLE, title);
        row.put(EulaParse.FIELD_CONTENT, content);
        return row;
    }
}
