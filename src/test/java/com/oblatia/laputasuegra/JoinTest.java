/*
 * Covers joining a wedding by code, both through SetWeddingActivity and by calling
 * ParseManager.addWedding directly. The screen path checks what a successful join leaves behind:
 * the three ids in preferences, a saved guest membership tied to the current user, a push channel
 * and a started InformationActivity. It also checks that empty or unknown codes leave none of
 * these. The direct calls check roles, a returning user keeping one membership, refusal of an
 * inactive wedding, and creation of a missing customized object.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.InformationActivity;
import com.oblatia.laputasuegra.activity.SetWeddingActivity;
import com.oblatia.laputasuegra.manager.PreferencesManager;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** Joining a wedding by its code through the launcher, and ParseManager.addWedding's rules. */
public class JoinTest extends AppTestBase {

    @Test
    public void guestCodeJoinsAndOpensInformation() throws Exception {
        WeddingCustomizedParse customized = newWedding(true);
        final WeddingParse wedding = customized.getWeddingParse();
        final SetWeddingActivity activity = Robolectric.buildActivity(SetWeddingActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.code)).setText(" " + wedding.getCodeGuest() + " ");
        activity.findViewById(R.id.join).performClick();
        waitFor(() -> activity.isFinishing());

        // No one was signed in: the launcher signed in an anonymous user and made it a guest.
        PreferencesManager preferences = session.getPreferencesManager();
        assertEquals(wedding.getObjectId(), preferences.getWeddingId());
        assertEquals(customized.getObjectId(), preferences.getWeddingCustomizeId());
        // The membership is read by the id stored in preferences, and it must be clean, that is,
        // already on the server.
        WeddingUserParse saved = ParseQuery.getQuery(WeddingUserParse.class).get(preferences.getWeddingUserId());
        assertFalse(saved.isDirty());
        assertEquals("i", saved.getFieldRol());
        assertEquals(ParseUser.getCurrentUser().getObjectId(), saved.getFieldUser().getObjectId());
        assertEquals(customized.getObjectId(), saved.getFieldWeddingCustomized().getObjectId());
        assertEquals(InformationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The channel name is "ch_", then the wedding id, then the role "i"; it is polled because
        // it shows up only after the screen has finished.
        waitFor(() -> channels().contains("ch_" + wedding.getObjectId() + "_i_wedding"));
    }

    @Test
    public void emptyAndWrongCodesAreRefused() throws Exception {
        signUp("Ana");
        SetWeddingActivity activity = Robolectric.buildActivity(SetWeddingActivity.class).setup().get();
        EditText code = (EditText) activity.findViewById(R.id.code);

        // A blank code is refused at once, without a wait, so no lookup takes place.
        code.setText("  ");
        activity.findViewById(R.id.join).performClick();
        assertEquals(activity.getString(R.string.set_wedding_code_empty), latestDialogMessage());

        // A code that no wedding can have is refused only after the lookup, hence the wait.
        code.setText("x" + unique());
        activity.findViewById(R.id.join).performClick();
        final String wrong = activity.getString(R.string.set_wedding_code_wrong);
        waitFor(() -> wrong.equals(latestDialogMessage()));

        // Neither refusal stored a wedding or a membership, opened a screen or closed this one.
        assertNull(session.getPreferencesManager().getWeddingId());
        assertNull(session.getPreferencesManager().getWeddingUserId());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedWeddingGoesStraightOn() {
        // Any stored wedding id sends the launcher straight on; "stored" names no real wedding, so
        // this step needs no lookup.
        session.getPreferencesManager().setWeddingId("stored");
        SetWeddingActivity activity = Robolectric.buildActivity(SetWeddingActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addWeddingRolesAndRefusals() throws Exception {
        UserParse user = signUp("Ana");
        WeddingCustomizedParse customized = newWedding(false);
        WeddingParse wedding = customized.getWeddingParse();

        WeddingUserParse couple = session.getParseManager().addWedding(wedding.getCodeNovio());
        // The couple's code gives the role "n".
        assertEquals("n", couple.getFieldRol());
        // The same user coming back with the guest code keeps one membership, now as a guest.
        WeddingUserParse guest = session.getParseManager().addWedding(wedding.getCodeGuest());
        assertEquals(couple.getObjectId(), guest.getObjectId());
        List<WeddingUserParse> memberships = ParseQuery.getQuery(WeddingUserParse.class)
                .whereEqualTo(WeddingUserParse.FIELD_WEDDING_CUSTOMIZED, customized)
                .whereEqualTo(WeddingUserParse.FIELD_USER, user).find();
        assertEquals(1, memberships.size());
        assertFalse(memberships.get(0).isDirty());
        assertEquals("i", memberships.get(0).getFieldRol());

        // Once the wedding is inactive, addWedding returns null for both codes.
        wedding.put(WeddingParse.FIELD_ACTIVE, false);
        wedding.save();
        assertNull(session.getParseManager().addWedding(wedding.getCodeGuest()));
        assertNull(session.getParseManager().addWedding(wedding.getCodeNovio()));
    }

    @Test
    public void joiningAWeddingWithoutItsCustomizationMakesOne() throws Exception {
        UserParse user = signUp("Ana");
        // The wedding is saved with its codes but with no WeddingCustomizedParse, so addWedding
        // has to create one and link it to the membership.
        WeddingParse wedding = new WeddingParse("Boda " + unique());
        wedding.put(WeddingParse.FIELD_CODE_GUEST, "g" + unique());
        wedding.put(WeddingParse.FIELD_CODE_NOVIOS, "n" + unique());
        wedding.save();

        WeddingUserParse guest = session.getParseManager().addWedding(wedding.getCodeGuest());
        assertFalse(guest.isDirty());
        assertEquals("i", guest.getFieldRol());
        assertEquals(user.getObjectId(), guest.getFieldUser().getObjectId());
        WeddingCustomizedParse customized = ParseQuery.getQuery(WeddingCustomizedParse.class)
                .get(guest.getFieldWeddingCustomized().getObjectId());
        assertEquals(wedding.getObjectId(), customized.getWeddingParse().getObjectId());
    }

    /**
     * Only a support AlertDialog counts, so a progress dialog shown during the lookup reads as
     * null and the poll goes on.
     */
    private static String latestDialogMessage() {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            return null;
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> channels() {
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // An installation with no channels yet gives an empty list instead of null.
        return channels == null ? Collections.<String>emptyList() : channels;
    }
}
