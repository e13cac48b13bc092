/*
 * Tests ParseManager's queries on one wedding: which posts findFiles returns to whom and in which
 * pages, the order of credits, the guest and chat user lists, and question answers. Each test
 * signs up users, joins them with the guest or couple code, raises some of them to manager with
 * changeRol("g"), then compares what the query returns. Sets of display names are compared
 * wherever order is not part of the rule.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblatia.laputasuegra.manager.ParseManager;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.model.SuppliersParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ParseManagerTest extends AppTestBase {

    @Test
    public void findFilesGivesOwnPostsAlwaysManagersPublicOnesGuestsPublicOnesButBlockedUsers() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse blocked = signUp("Bloqueado");
        wedding.addUserBlocked(blocked);
        wedding.save();
        // The blocked user joins as a guest and posts in public; only a manager still sees that
        // post.
        post(join(wedding.getCodeGuest()), "t", "blocked public", true);
        signUp("Novia");
        WeddingUserParse couple = join(wedding.getCodeNovio());
        post(couple, "t", "couple public", true);
        post(couple, "t", "couple private", false);
        // A public post of type "x" is left out for every viewer.
        post(couple, "x", "not a post type", true);
        UserParse manager = signUp("Gestor");
        WeddingUserParse managerMember = join(wedding.getCodeGuest());
        managerMember.changeRol("g");
        managerMember.save();
        post(managerMember, "t", "manager private", false);
        signUp("Invitado");
        WeddingUserParse guest = join(wedding.getCodeGuest());
        post(guest, "t", "guest private", false);

        // Newest first, the guest sees their own private post and the couple's public post, but
        // not the couple's private post, the manager's private post or the blocked user's post.
        assertEquals(Arrays.asList("guest private", "couple public"), texts(0, guest));
        // The manager's login is restored before its own view is asked for.
        logInAs(manager);
        // The manager sees its own private post and every public "t" post, including the blocked
        // user's.
        assertEquals(Arrays.asList("manager private", "couple public", "blocked public"), texts(0, managerMember));
    }

    @Test
    public void findFilesPagesByPageSizeNewestFirst() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Novia");
        WeddingUserParse couple = join(wedding.getCodeNovio());
        List<String> newestFirst = new ArrayList<>();
        for (int i = 0; i < ParseManager.PAGE_SIZE + 2; i++) {
            post(couple, "t", "post " + i, true);
            // Each post goes to the front of the expected list, so the list ends newest first:
            // with a PAGE_SIZE of 10, posts 11 down to 2 form the first page and posts 1 and 0 the
            // second.
            newestFirst.add(0, "post " + i);
        }

        assertEquals(newestFirst.subList(0, ParseManager.PAGE_SIZE), texts(0, couple));
        assertEquals(newestFirst.subList(ParseManager.PAGE_SIZE, ParseManager.PAGE_SIZE + 2), texts(ParseManager.PAGE_SIZE, couple));
    }

    @Test
    public void findCreditsPutsTheHigherPriorityFirst() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        // One supplier is tied to this wedding with priority 5; the other is marked for "all"
        // weddings with priority 9.
        SuppliersParse own = new SuppliersParse(wedding);
        own.put(SuppliersParse.FIELD_PRIORITY, 5);
        own.save();
        SuppliersParse forAll = new SuppliersParse(wedding);
        forAll.put(SuppliersParse.FIELD_WEDDINGS, Arrays.asList("all"));
        forAll.put(SuppliersParse.FIELD_PRIORITY, 9);
        forAll.save();

        List<String> ids = new ArrayList<>();
        for (SuppliersParse credit : session.getParseManager().findCredits(wedding)) {
            ids.add(credit.getObjectId());
        }
        assertTrue(ids.contains(own.getObjectId()));
        // The priority 9 supplier must come before the priority 5 one.
        assertTrue(ids.indexOf(forAll.getObjectId()) < ids.indexOf(own.getObjectId()));
        // The "all" supplier is deleted so it does not appear in other weddings' credits.
        forAll.delete();
    }

    @Test
    public void aManagerCountsAsAGuestAndTheCoupleChats() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        signUp("Novia");
        join(wedding.getCodeNovio());
        signUp("Gestor");
        WeddingUserParse manager = join(wedding.getCodeGuest());
        manager.changeRol("g");
        manager.save();
        signUp("Invitado");
        WeddingUserParse guest = join(wedding.getCodeGuest());

        // findGuests holds the manager and the guest but not the couple, while findChatUsers for
        // the guest holds the manager and the couple but not the guest.
        assertEquals(names("Gestor", "Invitado"), names(session.getParseManager().findGuests(wedding)));
        assertEquals(names("Gestor", "Novia"), names(session.getParseManager().findChatUsers(guest)));
    }

    @Test
    public void findAnswersGivesEachUserWhoAnsweredOnce() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse yes = signUp("Sí");
        UserParse no = signUp("No");
        QuestionsParse question = new QuestionsParse(wedding);
        question.put("yes", Arrays.asList(yes.getObjectId()));
        // The "yes" user appears in both lists but must be returned once; the question is never
        // saved.
        question.put("no", Arrays.asList(no.getObjectId(), yes.getObjectId()));

        Set<String> ids = new TreeSet<>();
        for (UserParse user : session.getParseManager().findAnswers(question)) {
            ids.add(user.getObjectId());
        }
        assertEquals(new TreeSet<>(Arrays.asList(yes.getObjectId(), no.getObjectId())), ids);
        // A question without answers gives an empty list.
        assertTrue(session.getParseManager().findAnswers(new QuestionsParse(wedding)).isEmpty());
    }

    /**
     * Collects the text of each file on one findFiles page, starting at the given skip, in the
     * order returned.
     */
    private List<String> texts(int skip, WeddingUserParse member) throws Exception {
        List<String> texts = new ArrayList<>();
        for (FileParse file : session.getParseManager().findFiles(skip, member)) {
            texts.add(file.getText());
        }
        return texts;
    }

    private static Set<String> names(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    private static Set<String> names(List<WeddingUserParse> members) {
        // Maps each member to its user's display name; the TreeSet drops order and duplicates.
        Set<String> names = new TreeSet<>();
        for (WeddingUserParse member : members) {
            names.add(member.getFieldUser().getDisplayName());
        }
        return names;
    }
}
