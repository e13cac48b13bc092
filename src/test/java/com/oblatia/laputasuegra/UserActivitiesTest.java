/*
 * Checks the activity list reached from the wall. It should show only what other users did on the
 * current user's posts in the joined wedding, and open the post when a row is tapped. The fixtures
 * mix in cases that must be left out: the user's own like, a friend's like on a post in another
 * wedding, and the user's comment on the friend's post. That leaves the friend's like and comment
 * on "Mi post".
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.DetailsActivity;
import com.oblatia.laputasuegra.activity.UserActivitiesActivity;
import com.oblatia.laputasuegra.activity.wall.WallActivity;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserActivitiesTest extends AppTestBase {

    @Test
    public void listsWhatOthersDidOnMyPostsOfThisWeddingAndOpensThePost() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        WeddingParse other = newWedding(true).getWeddingParse();
        UserParse me = signUp("Yo");
        FileParse otherWeddings = post(join(other.getCodeGuest()), "t", "Otra boda", true);
        FileParse mine = post(join(wedding.getCodeGuest()), "t", "Mi post", true);
        // The user's own like on their own post; it must not be listed.
        react(me, mine, "like");
        UserParse friend = signUp("Amiga");
        FileParse friends = post(join(wedding.getCodeGuest()), "t", "Su post", true);
        react(friend, mine, "like");
        react(friend, mine, "comment");
        // A reaction on the post in the other wedding, so it is left out of this wedding's list.
        react(friend, otherWeddings, "like");
        react(me, friends, "comment");
        // Switches back to the first user and joins the wedding, so the wall opens in this user's
        // session.
        logInAs(me);
        join(wedding.getCodeGuest());

        WallActivity wall = Robolectric.buildActivity(WallActivity.class).setup().get();
        // The wall builds its action bar asynchronously, so the button may not exist right after
        // setup.
        waitFor(() -> wall.findViewById(R.id.actionActivity) != null);
        wall.findViewById(R.id.actionActivity).performClick();
        Intent intent = shadowOf(wall).getNextStartedActivity();
        UserActivitiesActivity activity = Robolectric.buildActivity(UserActivitiesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        // The comment, made after the like, comes first; the like row's text starts with "A ".
        assertEquals("Amiga " + app.getString(R.string.comment_your_post), rowText(list, 0));
        assertEquals("A Amiga " + app.getString(R.string.liked_your_post), rowText(list, 1));
        // Position 1 is the like row, which opens the details of "Mi post".
        list.performItemClick(null, 1, 1);
        assertEquals(mine.getObjectId(), shadowOf(activity).getNextStartedActivity().getStringExtra(DetailsActivity.EXTRA_CLOUD_FILE_ID));
    }

    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.postText)).getText().toString();
    }
}
