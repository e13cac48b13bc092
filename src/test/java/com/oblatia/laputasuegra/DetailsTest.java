/*
 * Checks the post details screen in three ways: opened from the wall of a public wedding, where
 * liking, unliking and commenting change the screen at once and the server after; opened by id for
 * a post that lost its member, whose header then starts nothing; and a reload of a post's likes
 * and comments that fails against an unreachable server. Server state is checked through
 * activities, which queries one post's likes or comments by type.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.DetailsActivity;
import com.oblatia.laputasuegra.activity.wall.WallActivity;
import com.oblatia.laputasuegra.model.ActivityParse;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DetailsTest extends AppTestBase {

    @Test
    public void likeUnlikeAndCommentFromTheWallsPost() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Autora");
        // The author joins and posts a public text post; the friend who signs up next is the
        // current user for the rest of the test.
        FileParse file = post(join(wedding.getCodeGuest()), "t", "Qué día", true);
        UserParse friend = signUp("Amiga");
        join(wedding.getCodeGuest());
        WallActivity wall = Robolectric.buildActivity(WallActivity.class).setup().get();
        ListView list = wall.findViewById(R.id.listView);
        // The endless list's loading row counts as a row until the first page is in.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.contentFrame) != null);
        // The click only records the started intent; the details screen is then built from that
        // intent, as the wall would start it.
        list.getChildAt(0).findViewById(R.id.contentFrame).performClick();
        Intent intent = shadowOf(wall).getNextStartedActivity();
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // The likes row turns visible once loaded, the same wait openDetails uses.
        waitFor(() -> activity.findViewById(R.id.likesLayout).getVisibility() == View.VISIBLE);
        assertEquals("Qué día", ((TextView) activity.findViewById(R.id.post_text)).getText().toString());
        TextView likes = activity.findViewById(R.id.likesTextView);

        activity.findViewById(R.id.likesHeart).performClick();
        // The count changes on the tap itself, before the save reaches the server, which the wait
        // below checks.
        assertEquals("1", likes.getText().toString());
        waitFor(() -> activities(file, "like").count() == 1);
        assertEquals(friend.getObjectId(), activities(file, "like").getFirst().getFromUser().getObjectId());
        // A second tap undoes the like: the count goes back to 0 and the saved like is removed.
        activity.findViewById(R.id.likesHeart).performClick();
        assertEquals("0", likes.getText().toString());
        waitFor(() -> activities(file, "like").count() == 0);

        EditText comment = activity.findViewById(R.id.addcomment);
        // This first tap, with the field empty, must add nothing: after the real comment the list
        // holds one row.
        activity.findViewById(R.id.sendCommentIcon).performClick();
        comment.setText("Precioso");
        activity.findViewById(R.id.sendCommentIcon).performClick();
        // Sending clears the field.
        assertEquals("", comment.getText().toString());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.comments_layout)).getChildCount());
        waitFor(() -> activities(file, "comment").count() == 1);
        ActivityParse saved = activities(file, "comment").getFirst();
        assertEquals("Precioso", saved.getContent());
        assertEquals(friend.getObjectId(), saved.getFromUser().getObjectId());
        // The comment goes from the current user to the post's author.
        assertEquals(file.getUserParse().getObjectId(), saved.getToUser().getObjectId());
    }

    @Test
    public void headerOfAPostWithoutWeddingUserOpensNothing() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Autora");
        FileParse file = post(join(wedding.getCodeGuest()), "t", "Sin perfil", true);
        // The post is saved again without its member pointer.
        file.remove(FileParse.FIELD_WEDDING_USER_PARSE);
        file.save();
        DetailsActivity activity = openDetails(file);

        activity.findViewById(R.id.headerLayout).performClick();
        // With no member to open, the header's click starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aReloadThatFailsKeepsTheLikesAndComments() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse author = signUp("Autora");
        FileParse file = post(join(wedding.getCodeGuest()), "t", "Hola", true);
        // The author's like and comment give the post one of each on the server.
        react(author, file, "like");
        react(author, file, "comment");
        // A fresh copy from the server, whose load runs in the background and is polled with
        // isLoadingActivities.
        FileParse loaded = ParseQuery.getQuery(FileParse.class).get(file.getObjectId());
        loaded.downloadActivities();
        waitFor(() -> !loaded.isLoadingActivities());
        assertEquals(1, loaded.getComments().size());

        // The screens read the lists while a reload fills new ones; a reload that fails (no
        // network) leaves them as they were.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        loaded.downloadActivities();
        waitFor(() -> !loaded.isLoadingActivities());
        assertEquals(1, loaded.getComments().size());
        // Both counts keep the values of the first load.
        assertEquals(1, loaded.getLikesAmount());
    }

    /**
     * A new query each call, so each poll in waitFor asks the server again through count or
     * getFirst.
     */
    private static ParseQuery<ActivityParse> activities(FileParse file, String type) {
        return ParseQuery.getQuery(ActivityParse.class).whereEqualTo("file", file).whereEqualTo("type", type);
    }
}
