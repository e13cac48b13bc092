/*
 * Drives the profile editor: reached from Information when the user has no name, it asks the
 * relationship through chained list dialogs, stores it on the member, and saves the name only if
 * long enough. A second test starts the editor through its startActivity with a listener and
 * records the listener's calls while a photo change fails, first on an unreadable file, then on an
 * upload to an unreachable server. choose picks a dialog item and runs the main looper so the next
 * dialog or step appears.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.EditProfileActivity;
import com.oblatia.laputasuegra.activity.InformationActivity;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseConfig;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditProfileTest extends AppTestBase {

    @Test
    public void nameNeedsConfigMinimumAndRelationshipChainIsStored() throws Exception {
        // The config is fetched from the server before any screen reads it.
        ParseConfig.get();
        WeddingParse wedding = newWedding(false).getWeddingParse();
        // An empty display name is what sends Information on to the profile.
        UserParse user = signUp("");
        WeddingUserParse member = join(wedding.getCodeGuest());

        // A user without a name is sent from Information to the profile.
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // peek leaves the intent in place, so the wait does not consume it; getNextStartedActivity
        // takes it next.
        waitFor(() -> shadowOf(information).peekNextStartedActivity() != null);
        Intent intent = shadowOf(information).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();

        // No relationship yet: the questions start at once. Family, of the groom, "other".
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Each choice opens the next dialog; the indices follow the order given in the comment
        // above.
        choose(0);
        choose(1);
        choose(8);
        assertRelationship(edit, member, "Familia del novio");
        // Tapping the relationship asks again. Known, of both, "other".
        edit.findViewById(R.id.relative).performClick();
        choose(1);
        choose(2);
        choose(2);
        assertRelationship(edit, member, "Invitado de los novios");

        EditText name = (EditText) edit.findViewById(R.id.name);
        // "Al" has 2 characters, under the minimum of 3 the warning names, so the dialog shows and
        // the screen stays open.
        name.setText("Al");
        edit.findViewById(R.id.save).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(edit.getString(R.string.short_name_warning, 3), message.getText().toString());
        assertFalse(edit.isFinishing());

        // "Alba", with 4 characters, passes: the screen finishes and the name reaches the server,
        // polled below.
        name.setText("Alba");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        final String userId = user.getObjectId();
        waitFor(() -> "Alba".equals(ParseUser.getQuery().get(userId).getString(UserParse.FIELD_DISPLAY_NAME)));
    }

    @Test
    public void failedPhotoLoadOrUploadEndsThePhotoChange() throws Exception {
        WeddingParse wedding = newWedding(false).getWeddingParse();
        signUp("Alba");
        // The relationship is set on the member the session holds, so the editor opens without the
        // relationship questions.
        join(wedding.getCodeGuest()).put(WeddingUserParse.FIELD_RELATIONSHIP, "Amiga de la novia");
        // The listener records each call by name, in order.
        final List<String> calls = new ArrayList<>();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        EditProfileActivity.startActivity(caller, new EditProfileActivity.EditProfileListener() {
            public void onProfileDataChanged() { calls.add("changed data"); }
            public void onChangingPhoto() { calls.add("changing photo"); }
            public void onChangedPhoto() { calls.add("changed photo"); }
        });
        // startActivity only records the intent on the caller; the editor is built from it.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        waitFor(() -> "Alba".equals(((TextView) edit.findViewById(R.id.name)).getText().toString()));

        // A picked image that cannot be read ends the photo change.
        edit.findViewById(R.id.profilePhoto).performClick();
        // Item 1 is the gallery, whose pick intent is answered with a file path that does not
        // exist.
        choose(1);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/nonexistent/" + unique() + ".jpg"))));
        // Only the ending call is checked here; the list is cleared before the second case.
        waitFor(() -> calls.contains("changed photo"));
        calls.clear();

        // From the gallery, with the network gone.
        edit.findViewById(R.id.profilePhoto).performClick();
        choose(1);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        File image = File.createTempFile("photo" + unique(), ".jpg");
        // A real 80 by 60 image is written to the temp file, so this time reading succeeds and
        // only the upload fails.
        MultimediaManager.bitmap2file(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), image);
        // The server address is switched to one with no server behind it before the result
        // arrives.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> calls.contains("changed photo"));
        // Start and end of the change, in that order, and no data change.
        assertEquals(Arrays.asList("changing photo", "changed photo"), calls);
    }

    private static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick takes the item as both position and id, with no row view.
        dialog.getListView().performItemClick(null, item, item);
        // Idling the main looper runs what the click posted, such as the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the shown relationship at once and the saved one by polling the server.
     */
    private static void assertRelationship(EditProfileActivity edit, WeddingUserParse member, final String text) throws Exception {
        assertEquals(text, ((TextView) edit.findViewById(R.id.relative)).getText().toString());
        final String id = member.getObjectId();
        waitFor(() -> text.equals(ParseQuery.getQuery(WeddingUserParse.class).get(id).getFieldRelationship()));
    }
}
