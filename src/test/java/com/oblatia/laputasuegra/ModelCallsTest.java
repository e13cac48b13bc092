/*
 * Calls model methods straight against the server: setting a custom guest code, counting a
 * question's answers, saving a call request, and looking up the active promo and a user. Each test
 * creates users or objects, calls the method, then checks its return value and, where it saves,
 * the stored object. Two tests point Parse at an unreachable local address to see how a failed
 * lookup is reported.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblatia.laputasuegra.model.CallusPromosParse;
import com.oblatia.laputasuegra.model.CallusRequestParse;
import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;

import java.util.Arrays;

/** The model's own calls to the server that no screen of this tree drives. */
public class ModelCallsTest extends AppTestBase {

    @Test
    public void customCodeIsRefusedWhenTakenAndSavedWhenFree() throws Exception {
        signUp("Ana");
        WeddingParse mine = newWedding(false).getWeddingParse();
        WeddingParse other = newWedding(false).getWeddingParse();
        String oldCode = mine.getCodeGuest();

        // A code already held by another wedding is refused, and the wedding keeps its old code.
        assertFalse(mine.setCustomCode(mine, other.getCodeGuest()));
        assertEquals(oldCode, mine.getCodeGuest());

        String free = "c" + unique();
        // A free code is accepted and saved, so the fresh query returns it clean.
        assertTrue(mine.setCustomCode(mine, free));
        WeddingParse saved = ParseQuery.getQuery(WeddingParse.class).get(mine.getObjectId());
        assertFalse(saved.isDirty());
        assertEquals(free, saved.getCodeGuest());

        // A lookup that fails (no network) does not show the code free.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        assertFalse(mine.setCustomCode(mine, "c" + unique()));
        // The failed check also leaves the last saved code in place.
        assertEquals(free, mine.getCodeGuest());
    }

    @Test
    public void countAnswersCountsTheWeddingsGuestsAndManagersOnly() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse guest = signUp("Invitada");
        guest.put(UserParse.FIELD_WEDDINGS_INVITADO, Arrays.asList(wedding.getObjectId()));
        guest.save();
        UserParse manager = signUp("Gestor");
        manager.put(UserParse.FIELD_WEDDINGS_GESTOR, Arrays.asList(wedding.getObjectId()));
        manager.save();
        UserParse stranger = signUp("Ajena");
        QuestionsParse question = new QuestionsParse(wedding);
        // "yes" holds the guest and the stranger and "no" holds the manager; only users who list
        // the wedding as guest or manager count, so the result is 2.
        question.put("yes", Arrays.asList(guest.getObjectId(), stranger.getObjectId()));
        question.put("no", Arrays.asList(manager.getObjectId()));
        question.save();

        assertEquals(2, question.countAnswers(false));
        // Making the stranger a guest does not change countAnswers(false); countAnswers(true)
        // counts again and finds 3.
        stranger.put(UserParse.FIELD_WEDDINGS_INVITADO, Arrays.asList(wedding.getObjectId()));
        stranger.save();
        // The count is kept until a refresh is asked for.
        assertEquals(2, question.countAnswers(false));
        assertEquals(3, question.countAnswers(true));
    }

    @Test
    public void countAnswersThatFailsGivesZeroAndCountsAgainLater() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse guest = signUp("Invitada");
        guest.put(UserParse.FIELD_WEDDINGS_INVITADO, Arrays.asList(wedding.getObjectId()));
        guest.save();
        QuestionsParse question = new QuestionsParse(wedding);
        question.put("yes", Arrays.asList(guest.getObjectId()));
        question.save();

        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        // A failed count gives 0 and is not kept: once the server is set back from the
        // laputa.parse.server property, the next count without a refresh gives 1.
        assertEquals(0, question.countAnswers(false));
        ParseTestSupport.setServer(System.getProperty("laputa.parse.server"));
        assertEquals(1, question.countAnswers(false));
    }

    @Test
    public void callRequestWithoutPromoIsSaved() throws Exception {
        UserParse user = signUp("Ana");
        // The two promo arguments are null, and the request must still save.
        CallusRequestParse request = new CallusRequestParse("Ana", "ana@example.com", "600000000",
                "2030-06-01", "18:00", null, null, user);
        request.save();
        assertEquals("Ana", ParseQuery.getQuery(CallusRequestParse.class).get(request.getObjectId()).getString("name"));
    }

    @Test
    public void activePromoAndUserLookup() throws Exception {
        CallusPromosParse inactive = new CallusPromosParse();
        inactive.put("active", false);
        inactive.save();
        CallusPromosParse active = new CallusPromosParse();
        active.put("active", true);
        active.save();
        // The inactive promo is saved alongside, and getActivePromo must return one whose active
        // flag is true.
        assertTrue(CallusPromosParse.getActivePromo().getBoolean("active"));

        UserParse user = signUp("Ana");
        // The second sign-up means the user looked up is not the latest one signed up.
        signUp("Luis");
        UserParse found = UserParse.findUserParse(user.getObjectId());
        assertEquals(user.getObjectId(), found.getObjectId());
        assertEquals("Ana", found.getDisplayName());
        // An unknown id gives null.
        assertNull(UserParse.findUserParse("nobody" + unique()));
    }
}
