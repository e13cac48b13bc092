/*
 * Checks the answers screen against one saved question. Its row must count two yes answers and one
 * no, the whole window must draw, and a tap on the row must list each person who answered with
 * their choice and any yes comment. The question stores user ids in its yes and no lists, and its
 * comments in yes_comment.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.AnswersActivity;
import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Native graphics mode makes the window drawing below do real rendering.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswersTest extends AppTestBase {

    @Test
    public void showsTheCountsAndWhoAnsweredWithTheYesComment() throws Exception {
        UserParse ana = signUp("Ana");
        UserParse luis = signUp("Luis");
        UserParse eva = signUp("Eva");
        signUp("Novia");
        WeddingParse wedding = newWedding(false).getWeddingParse();
        join(wedding.getCodeNovio());
        QuestionsParse question = new QuestionsParse(wedding);
        question.setQuestion("¿Menú especial?");
        question.setLabelYes("Sí");
        question.setLabelNo("No");
        question.put("yes", Arrays.asList(ana.getObjectId(), luis.getObjectId()));
        question.put("no", Arrays.asList(eva.getObjectId()));
        // A yes comment is stored as the user id, then "##", then the text. The dialog shows the
        // text in brackets after the yes label.
        question.put("yes_comment", Arrays.asList(ana.getObjectId() + "##Vegetariano"));
        question.save();

        AnswersActivity activity = Robolectric.buildActivity(AnswersActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        // The adapter is set only once the question has loaded, so the test waits for it.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sí: 2", ((TextView) row.findViewById(R.id.yes)).getText().toString());
        assertEquals("No: 1", ((TextView) row.findViewById(R.id.no)).getText().toString());

        // The screen, its pies among it, draws.
        View root = activity.getWindow().getDecorView();
        // Draws the window onto a bitmap of its own size, so any view that throws while drawing
        // fails the test.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));

        // A tap on the question lists who answered.
        list.performItemClick(row, 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListAdapter answers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        Set<String> lines = new HashSet<>();
        for (int i = 0; i < answers.getCount(); i++) {
            // The lines go into a set, so their order in the dialog doesn't matter.
            lines.add(answers.getItem(i).toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Ana: Sí (Vegetariano)", "Luis: Sí", "Eva: No")), lines);
    }
}
