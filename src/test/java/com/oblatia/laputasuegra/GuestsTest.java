/*
 * Fills a private wedding with members and checks the guest list: its total, its newest guest, its
 * name order and the profile each row opens. Members made with addWedding alone only join; the
 * last user goes through join so the session, and the screens, belong to that member. The second
 * test adds a member saved without a user, which the list counts and shows but does not open.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.Chat.ChatActivity;
import com.oblatia.laputasuegra.activity.Chat.ChatListActivity;
import com.oblatia.laputasuegra.activity.GuestProfileActivity;
import com.oblatia.laputasuegra.activity.GuestsActivity;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuestsTest extends AppTestBase {

    @Test
    public void guestsSortedWithTotalAndLastThenProfileOpensChat() throws Exception {
        WeddingParse wedding = newWedding(false).getWeddingParse();
        signUp("Aaron");
        // Aaron joins with the couple code, so he is not counted as a guest.
        session.getParseManager().addWedding(wedding.getCodeNovio());
        signUp("Marta");
        session.getParseManager().addWedding(wedding.getCodeGuest());
        signUp("Zoe");
        WeddingUserParse zoe = session.getParseManager().addWedding(wedding.getCodeGuest());
        signUp("Bruno");
        // Bruno, the current user, joins last, which makes him the newest guest.
        join(wedding.getCodeGuest());

        GuestsActivity guests = Robolectric.buildActivity(GuestsActivity.class).setup().get();
        final TextView total = (TextView) guests.findViewById(R.id.totalGuests);
        // The total's text stays empty until the list has loaded.
        waitFor(() -> total.length() > 0);
        // The couple is not a guest; the newest guest is the last one.
        assertEquals("3", total.getText().toString());
        assertEquals("Bruno", ((TextView) guests.findViewById(R.id.lastGuest)).getText().toString());
        ListView list = (ListView) guests.findViewById(R.id.listView);
        // Rows follow name order, not join order.
        String[] names = {"Bruno", "Marta", "Zoe"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }

        // Someone else's profile: the chat button opens the chat with that member.
        GuestProfileActivity profile = openProfile(guests, list.getChildAt(2));
        waitFor(() -> "Zoe".contentEquals(((TextView) profile.findViewById(R.id.name)).getText()));
        profile.findViewById(R.id.chat).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens with Zoe's member id as the receiver.
        assertEquals(zoe.getObjectId(), chat.getStringExtra(ChatListActivity.EXTRA_RECEIVER_ID));

        // One's own profile has no chat button.
        GuestProfileActivity own = openProfile(guests, list.getChildAt(0));
        waitFor(() -> "Bruno".contentEquals(((TextView) own.findViewById(R.id.name)).getText()));
        // Hidden as INVISIBLE, not GONE, so the button's space stays in the layout.
        assertEquals(View.INVISIBLE, own.findViewById(R.id.chat).getVisibility());
    }

    @Test
    public void newestGuestWithoutAUserIsListedButOpensNothing() throws Exception {
        WeddingCustomizedParse customized = newWedding(false);
        signUp("Marta");
        join(customized.getWeddingParse().getCodeGuest());
        // A guest whose user is gone: the list sorts such guests last.
        WeddingUserParse noUser = new WeddingUserParse();
        noUser.put(WeddingUserParse.FIELD_WEDDING, customized.getWeddingParse());
        noUser.put(WeddingUserParse.FIELD_WEDDING_CUSTOMIZED, customized);
        noUser.put(WeddingUserParse.FIELD_ROL, "i");
        noUser.put(WeddingUserParse.FIELD_RELATIONSHIP, "Amigo");
        noUser.save();

        GuestsActivity guests = Robolectric.buildActivity(GuestsActivity.class).setup().get();
        final TextView total = (TextView) guests.findViewById(R.id.totalGuests);
        waitFor(() -> total.length() > 0);
        // Marta and the member without a user both count.
        assertEquals("2", total.getText().toString());
        ListView list = (ListView) guests.findViewById(R.id.listView);
        // Marta comes first, so the row with no user is row 1.
        assertEquals("Marta", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.getChildAt(1).findViewById(R.id.parentLayout).performClick();
        // Its click starts no screen.
        assertNull(shadowOf(guests).getNextStartedActivity());
    }

    private static GuestProfileActivity openProfile(GuestsActivity guests, View row) {
        // The click records the profile intent on the list screen, and the profile is built from
        // it.
        row.findViewById(R.id.parentLayout).performClick();
        Intent intent = shadowOf(guests).getNextStartedActivity();
        return Robolectric.buildActivity(GuestProfileActivity.class, intent).setup().get();
    }
}
