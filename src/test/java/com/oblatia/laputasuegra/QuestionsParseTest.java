/*
 * Tests how QuestionsParse keeps answers and comments, and how a wedding counts its pending
 * questions. answerRules works on an unsaved question; the second test saves questions with raw
 * yes and no lists and counts those the signed-in user still has to answer.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;

import org.junit.Test;

import java.util.Arrays;

public class QuestionsParseTest extends AppTestBase {

    @Test
    public void answerRules() throws Exception {
        signUp("Invitado");
        QuestionsParse question = new QuestionsParse(newWedding(false).getWeddingParse());
        assertFalse(question.isAnswered("ana"));

        // One answer per user: each answer moves the user out of the other list, others stay.
        question.addYes("ana");
        question.addYes("luis");
        question.addNo("ana");
        assertTrue(question.isAnswered("ana"));
        assertFalse(question.inYesArray("ana"));
        assertTrue(question.inNoArray("ana"));
        question.addYes("ana");
        question.addYes("ana");
        assertFalse(question.inNoArray("ana"));
        // Adding ana twice more leaves a single entry after luis: yes holds each user once, and a
        // moved user goes to the end.
        assertEquals(Arrays.asList("luis", "ana"), question.getYesArray());

        // A user's new comment replaces the old one; another user's comment is kept.
        question.addYesComment("ana", "Vegano");
        question.addYesComment("luis", "Sin gluten");
        question.addYesComment("ana", "Vegetariano");
        assertEquals("Vegetariano", question.getYesComment("ana"));
        assertEquals("Sin gluten", question.getYesComment("luis"));
        // Two entries, one per user, because ana's second comment replaced her first.
        assertEquals(2, question.getYesCommentArray().size());
        assertNull(question.getYesComment("eva"));
    }

    @Test
    public void pendingQuestionsLeaveOutTheAnsweredAndInactiveOnes() throws Exception {
        UserParse me = signUp("Invitado");
        WeddingParse wedding = newWedding(false).getWeddingParse();
        // Of five questions, two are answered by this user and one is inactive; the ones answered
        // by someoneElse and by nobody stay pending, giving 2.
        question(wedding, true, "yes", me.getObjectId());
        question(wedding, true, "no", me.getObjectId());
        question(wedding, true, "yes", "someoneElse");
        question(wedding, true, "no", null);
        question(wedding, false, "no", null);

        wedding.findPendingQuestions();
        assertEquals(2, (int) wedding.getPendingQuestions());
        // Counted once: a later answer lowers it and a second lookup keeps that.
        wedding.reducePendingAlerts();
        wedding.findPendingQuestions();
        assertEquals(1, (int) wedding.getPendingQuestions());
    }

    private static void question(WeddingParse wedding, boolean active, String answer, String userId) throws Exception {
        QuestionsParse question = new QuestionsParse(wedding);
        question.put(QuestionsParse.FIELD_ACTIVE, active);
        // answer is the raw field name, yes or no; an empty list means nobody answered that way.
        question.put(answer, userId == null ? Arrays.asList() : Arrays.asList(userId));
        question.save();
    }
}
