/*
 * Robolectric tests that build a wedding and its members through the base class's helpers, open
 * WallActivity and check what its list shows for each role. They also check what posting a picked
 * photo saves to the Parse server and to the S3 bucket named by a system property. Further cases
 * cover a blocked user, a wall opened without network, and a list row reused for another post.
 * openWall waits for the first page before a test reads the wall, and shareDialog finds the share
 * dialog through its fragment tag.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.oblatia.laputasuegra.activity.wall.WallActivity;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Native graphics, so pictures are real JPEGs that the share dialog can show. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallTest extends AppTestBase {

    @Test
    public void wallShowsPostsByRole() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse blocked = signUp("Bloqueado");
        wedding.addUserBlocked(blocked);
        wedding.save();
        // The blocked user is still the signed-in one here, so this public post comes from a
        // blocked member.
        post(join(wedding.getCodeGuest()), "t", "blocked post", true);
        UserParse couple = signUp("Novia");
        // Joining with the novio code makes the couple a member whose private and public posts
        // test both sides of the visibility rule.
        WeddingUserParse coupleMember = join(wedding.getCodeNovio());
        post(coupleMember, "t", "private post", false);
        post(coupleMember, "t", "public post", true);

        signUp("Invitado");
        join(wedding.getCodeGuest());
        // A plain guest sees only the couple's public post; the private post and the blocked
        // member's public post are both left out.
        assertEquals(Arrays.asList("public post"), wallTexts());

        logInAs(couple);
        join(wedding.getCodeNovio());
        // The couple sees all three posts, listed in reverse order of posting.
        assertEquals(Arrays.asList("public post", "private post", "blocked post"), wallTexts());
    }

    @Test
    public void photoFromGalleryIsPublishedAndUploaded() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Invitado");
        join(wedding.getCodeGuest());
        WallActivity activity = openWall().get();
        File jpeg = File.createTempFile("gallery", ".jpg");
        // A 40x30 bitmap written to a temp JPEG plays the photo the gallery would hand back.
        MultimediaManager.bitmap2file(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), jpeg);

        activity.findViewById(R.id.addPostView).performClick();
        // Item 1 of the add-post dialog is the gallery choice, as the ACTION_PICK check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The share dialog appears only after the result is handled, so the test waits for both
        // the fragment and its view before tapping share.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        waitFor(() -> shareDialog(activity) != null && shareDialog(activity).getView() != null);
        shareDialog(activity).getView().findViewById(R.id.dialogShare).performClick();

        FileParse posted = session.getFiles().get(0);
        waitFor(() -> posted.getDownloadState() == FileParse.DownloadState.DOWNLOADED);
        // The server copy is read only once the local post reaches DOWNLOADED, and it must keep
        // the post's type, public flag, wedding and local byte length.
        FileParse saved = ParseQuery.getQuery(FileParse.class).get(posted.getObjectId());
        assertEquals("i", saved.getString(FileParse.FIELD_TYPE));
        assertTrue(saved.isPublic());
        assertEquals(wedding.getObjectId(), saved.getWeddingParse().getObjectId());
        assertEquals(posted.getLocalFile().length(), saved.getSize());
        String address = saved.getAWSS3file();
        // The address must sit under the bucket url, then the wedding id and a slash, and its
        // bytes must equal the local file's exactly.
        assertTrue(address.startsWith(System.getProperty("laputa.s3.bucketUrl") + wedding.getObjectId() + "/"));
        try (InputStream in = new URL(address).openStream()) {
            assertArrayEquals(Files.readAllBytes(posted.getLocalFile().toPath()), in.readAllBytes());
        }
    }

    @Test
    public void blockedUserCannotPost() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse guest = signUp("Bloqueado");
        wedding.addUserBlocked(guest);
        wedding.save();
        join(wedding.getCodeGuest());
        WallActivity activity = openWall().get();

        activity.findViewById(R.id.addPostView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // Choosing the gallery as a blocked user shows the user_blocked toast instead of starting
        // a pick, so no file row exists for the wedding.
        assertEquals(activity.getString(R.string.user_blocked), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ParseQuery.getQuery(FileParse.class).whereEqualTo("wedding", wedding).count());
    }

    @Test
    public void privacyShownInTheShareDialogHoldsForAnotherPickedPhoto() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Invitado");
        join(wedding.getCodeGuest());
        WallActivity activity = openWall().get();

        pickPhoto(activity);
        waitFor(() -> shareDialog(activity) != null && shareDialog(activity).getView() != null);
        View dialog = shareDialog(activity).getView();
        // The privacy choice made in the open dialog must survive a second pick: the post shared
        // afterwards is expected not to be public.
        dialog.findViewById(R.id.privacityTextNotAll).performClick();
        waitFor(() -> dialog.findViewById(R.id.privacySwitch).isEnabled());
        Drawable firstPhoto = ((ImageView) dialog.findViewById(R.id.bgPhoto)).getDrawable();
        pickPhoto(activity);
        // Drawables are compared by identity, so the wait ends once the dialog shows the second
        // photo.
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.bgPhoto)).getDrawable() != firstPhoto);
        dialog.findViewById(R.id.dialogShare).performClick();

        FileParse posted = session.getFiles().get(0);
        waitFor(() -> posted.getDownloadState() == FileParse.DownloadState.DOWNLOADED);
        assertFalse(ParseQuery.getQuery(FileParse.class).get(posted.getObjectId()).isPublic());
    }

    @Test
    public void wallOpenedWithoutNetworkLoadsOnceItIsBack() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Invitado");
        post(join(wedding.getCodeGuest()), "t", "hola", true);
        // A closed local port plays a lost network, and setServer also shortens the retry delay so
        // failed requests come around quickly.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        Robolectric.buildActivity(WallActivity.class).setup();
        // Two seconds offline let the wall's first load fail before the server comes back.
        long offline = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > offline);

        // Restoring the real server must be enough for the already open wall to load its one post.
        ParseTestSupport.setServer(System.getProperty("laputa.parse.server"));
        waitFor(() -> session.getFiles().size() == 1);
        assertEquals("hola", session.getFiles().get(0).getText());
    }

    @Test
    public void recycledRowShowsOnlyItsNewPost() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse guest = signUp("Invitado");
        WeddingUserParse member = join(wedding.getCodeGuest());
        // The guest likes one post; the other loses its wedding member field on the server, so one
        // row shows a post with no member.
        react(guest, post(member, "t", "liked", true), "like");
        FileParse noMember = post(member, "t", "no member", true);
        noMember.remove(FileParse.FIELD_WEDDING_USER_PARSE);
        noMember.save();
        WallActivity activity = openWall().get();
        List<FileParse> files = session.getFiles();
        waitFor(() -> !files.get(0).isLoadingActivities() && !files.get(1).isLoadingActivities());
        ListView list = activity.findViewById(R.id.listView);
        // Rows come from the wrapped adapter, so getView is called directly, without the pending
        // row the endless adapter may add last.
        ListAdapter rows = ((EndlessAdapter) list.getAdapter()).getWrappedAdapter();

        // The liked post's row still waits for its likes when the list reuses it for the other post.
        files.get(1).setLoadingActivities(true);
        // The list is newest first, so row 1 is the liked post and row 0 the member-less one. Row
        // 1 is built while its likes still load, and the view is then reused for row 0.
        View row = rows.getView(1, null, list);
        rows.getView(0, row, list);
        TextView likes = row.findViewById(R.id.likesTextView);
        waitFor(() -> row.findViewById(R.id.bottomLayout).getVisibility() == View.VISIBLE);
        files.get(1).setLoadingActivities(false);
        long end = System.currentTimeMillis() + 1500;
        // The wait gives a late likes result for the liked post time to land, yet the reused row
        // must keep the 0 of the post it now shows.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("0", likes.getText().toString());

        // A post without its wedding member opens no profile.
        row.findViewById(R.id.headerLayout).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Same gallery pick as in the upload test, without the ACTION_PICK check; each call writes a
     * new temp JPEG.
     */
    private static void pickPhoto(WallActivity activity) throws Exception {
        File jpeg = File.createTempFile("gallery", ".jpg");
        MultimediaManager.bitmap2file(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), jpeg);
        activity.findViewById(R.id.addPostView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
    }

    private static DialogFragment shareDialog(WallActivity activity) {
        // Gives null until the activity has added the fragment under this tag, which is why
        // callers wait on it.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("txn_tag");
    }

    /** The wall of the session's wedding user once its first page has loaded. */
    private ActivityController<WallActivity> openWall() throws Exception {
        ActivityController<WallActivity> controller = Robolectric.buildActivity(WallActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listView);
        // Ending only when the adapter's count equals the session's file list size keeps callers
        // from reading a list set before the load finished.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == session.getFiles().size());
        return controller;
    }

    private List<String> wallTexts() throws Exception {
        ActivityController<WallActivity> controller = openWall();
        ListView list = controller.get().findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((FileParse) list.getAdapter().getItem(i)).getText());
        }
        // Tearing the activity down means a later openWall, after logInAs, builds a new wall
        // instead of reading this one.
        controller.pause().stop().destroy();
        return texts;
    }
}
