/*
 * Drives the chat screens with two or three members of one private wedding, each made by signing
 * up and joining, and checks what the server and the other member's screens see. Since join leaves
 * the session on the last joined member, each test logs back in as a user and points both the
 * preferences and the session at that user's member before opening a screen. openChat builds a
 * conversation screen from the receiver's member id and waits for its message list.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.Chat.ChatActivity;
import com.oblatia.laputasuegra.activity.Chat.ChatListActivity;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatTest extends AppTestBase {

    @Test
    public void messageSentByOneMemberIsListedForTheOther() throws Exception {
        WeddingParse wedding = newWedding(false).getWeddingParse();
        UserParse ana = signUp("Ana");
        // join returns the member and leaves the session on it; Bea's join below moves the session
        // on to Bea.
        WeddingUserParse anaMember = join(wedding.getCodeGuest());
        UserParse bea = signUp("Bea");
        WeddingUserParse beaMember = join(wedding.getCodeGuest());

        // The user and the session's member are switched together, so the screen opened next acts
        // as Ana.
        logInAs(ana);
        session.getPreferencesManager().setWeddingUserId(anaMember.getObjectId());
        session.setActualWeddingUser(anaMember);
        ChatActivity anaChat = openChat(beaMember);
        ((EditText) anaChat.findViewById(R.id.message)).setText("Hola Bea");
        // The message is sent from Ana's screen; Bea's screen below reads it back.
        anaChat.findViewById(R.id.send).performClick();

        logInAs(bea);
        session.getPreferencesManager().setWeddingUserId(beaMember.getObjectId());
        session.setActualWeddingUser(beaMember);
        ChatActivity beaChat = openChat(anaMember);
        ListView list = (ListView) beaChat.findViewById(R.id.listView);
        // Exactly one row: the only message in the conversation, seen from the receiver's side.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hola Bea", ((TextView) list.getChildAt(0).findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void chatLoginTurnsChatOnAndTheListShowsOnlyThoseMembers() throws Exception {
        WeddingParse wedding = newWedding(false).getWeddingParse();
        UserParse ana = signUp("Ana");
        WeddingUserParse anaMember = join(wedding.getCodeGuest());
        // Ana and Carla start with chat off; Bea keeps whatever joining gives her.
        anaMember.put(WeddingUserParse.FIELD_CHAT, false);
        anaMember.save();
        signUp("Carla");
        WeddingUserParse carlaMember = join(wedding.getCodeGuest());
        carlaMember.put(WeddingUserParse.FIELD_CHAT, false);
        carlaMember.save();
        UserParse bea = signUp("Bea");
        WeddingUserParse beaMember = join(wedding.getCodeGuest());

        // Opening a conversation logs Ana in to the chat, which marks her chat on.
        logInAs(ana);
        session.getPreferencesManager().setWeddingUserId(anaMember.getObjectId());
        session.setActualWeddingUser(anaMember);
        openChat(beaMember);
        final String anaId = anaMember.getObjectId();
        // The flag is read from the server on each poll, so the wait ends only once the change is
        // saved there.
        waitFor(() -> ParseQuery.getQuery(WeddingUserParse.class).get(anaId).getBoolean(WeddingUserParse.FIELD_CHAT));

        logInAs(bea);
        session.getPreferencesManager().setWeddingUserId(beaMember.getObjectId());
        session.setActualWeddingUser(beaMember);
        ChatListActivity chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        final ListView list = (ListView) chatList.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Carla never opens a chat and stays off, so the list has one row, Ana's.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ana", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.getChildAt(0).performClick();
        // The row's click starts ChatActivity with Ana's member id under the same extra openChat
        // uses.
        Intent chat = shadowOf(chatList).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(anaId, chat.getStringExtra(ChatListActivity.EXTRA_RECEIVER_ID));
    }

    private static ChatActivity openChat(WeddingUserParse other) throws Exception {
        Intent intent = new Intent().putExtra(ChatListActivity.EXTRA_RECEIVER_ID, other.getObjectId());
        // The list's adapter is awaited rather than read right after setup; waitFor runs the main
        // looper between checks.
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitFor(() -> ((ListView) chat.findViewById(R.id.listView)).getAdapter() != null);
        return chat;
    }
}
