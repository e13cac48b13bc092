/*
 * Builds InformationActivity for a member whose customization turns menu entries on with 1 and off
 * with 0, waits until the drawer has applied them, then checks which sections are gone and where a
 * section's click leads. The guest test sets the guest list "menus" and uses the exit entry; the
 * couple test joins with the couple code, sets "menus_novios" and walks each section in turn.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.oblatia.laputasuegra.activity.AnswersActivity;
import com.oblatia.laputasuegra.activity.Chat.ChatListActivity;
import com.oblatia.laputasuegra.activity.GuestsActivity;
import com.oblatia.laputasuegra.activity.InformationActivity;
import com.oblatia.laputasuegra.activity.PlanificationActivity;
import com.oblatia.laputasuegra.activity.QuestionsActivity;
import com.oblatia.laputasuegra.activity.SetWeddingActivity;
import com.oblatia.laputasuegra.activity.SuppliersActivity;
import com.oblatia.laputasuegra.activity.wall.WallActivity;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The drawer of the wedding screens, by the customization's menus and the role. */
public class DrawerTest extends AppTestBase {

    @Test
    public void guestDrawerFollowsMenusAndLeaves() throws Exception {
        signUp("Ana");
        WeddingCustomizedParse customized = newWedding(true);
        // Guest menus: information, wall, planning, questions, presents, credits, chat, paper lover.
        customized.put("menus", Arrays.asList(1, 0, 1, 1, 1, 1, 0, 0));
        customized.save();
        // Joining with the guest code makes Ana a guest, so the couple block below is hidden.
        join(customized.getWeddingParse().getCodeGuest());

        final Activity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // The wait ends once the drawer is set up; the other checks then read its settled state.
        waitFor(() -> isGone(activity, R.id.coupleSection));
        assertTrue(isGone(activity, R.id.wallSection));
        assertTrue(isGone(activity, R.id.chatSection));
        assertTrue(!isGone(activity, R.id.informationSection));
        assertTrue(!isGone(activity, R.id.planificationSection));
        assertTrue(!isGone(activity, R.id.questionsSection));
        assertTrue(!isGone(activity, R.id.creditsSection));

        // Leaving the wedding clears the three stored ids, opens the wedding choice and finishes
        // the screen.
        activity.findViewById(R.id.exitSection).performClick();
        assertNull(session.getPreferencesManager().getWeddingId());
        assertNull(session.getPreferencesManager().getWeddingCustomizeId());
        assertNull(session.getPreferencesManager().getWeddingUserId());
        assertEquals(SetWeddingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coupleDrawerShowsCoupleBlockAndOpensEachShownSection() throws Exception {
        signUp("Ana");
        WeddingCustomizedParse customized = newWedding(true);
        // Couple menus: answers, invitations, guests, coupon, projector.
        customized.put("menus_novios", Arrays.asList(1, 0, 1, 0, 0));
        customized.save();
        join(customized.getWeddingParse().getCodeNovio());

        // Each section is paired with the screen at the same index in screens: credits opens
        // SuppliersActivity, for one.
        int[] sections = {R.id.planificationSection, R.id.wallSection, R.id.questionsSection, R.id.chatSection,
                R.id.creditsSection, R.id.guestSection, R.id.answersSection};
        Class<?>[] screens = {PlanificationActivity.class, WallActivity.class, QuestionsActivity.class, ChatListActivity.class,
                SuppliersActivity.class, GuestsActivity.class, AnswersActivity.class};
        for (int i = 0; i < sections.length; i++) {
            // A new screen each round, since every click finishes the one it was made on.
            final Activity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
            waitFor(() -> isGone(activity, R.id.invitationsSection));
            assertTrue(!isGone(activity, R.id.coupleSection));
            assertTrue(!isGone(activity, R.id.guestSection));
            assertTrue(!isGone(activity, R.id.answersSection));

            activity.findViewById(sections[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * True only for a view that exists and is GONE; INVISIBLE or VISIBLE give false.
     */
    private static boolean isGone(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.GONE;
    }
}
