/*
 * Checks the suppliers list and editor against the Parse server. Each fixture from supplier lists
 * either a wedding's id or "all" in its weddings array and has an active flag. The list test
 * expects to see the wedding's own active supplier and the "all" one, but not the inactive one or
 * another wedding's. In edit mode only the wedding's own supplier can be changed or deleted. open
 * joins as the couple and turns on edit mode, which both the delete and add paths need. The add
 * test reads every entered field back from the server; the last test moves the client to another
 * server before saving and expects the editor to stay open.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatia.laputasuegra.activity.SuppliersActivity;
import com.oblatia.laputasuegra.activity.SuppliersEditActivity;
import com.oblatia.laputasuegra.model.SuppliersParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class SuppliersTest extends AppTestBase {

    /**
     * weddings holds the ids the supplier belongs to; the value "all" marks a supplier shown for
     * every wedding.
     */
    private static SuppliersParse supplier(String weddingId, String name, boolean active) throws Exception {
        SuppliersParse supplier = new SuppliersParse();
        supplier.put(SuppliersParse.FIELD_WEDDINGS, Arrays.asList(weddingId));
        supplier.put(SuppliersParse.FIELD_ACTIVE, active);
        supplier.setFieldName(name);
        supplier.save();
        return supplier;
    }

    /** The row the list shows for a supplier name, or null. */
    private static View row(ListView list, String name) {
        // Searches by name because the list can also hold "all" suppliers from other tests; each
        // test tags its names with unique().
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        // null means the supplier is not listed, which is how the tests check that one is hidden
        // or deleted.
        return null;
    }

    private SuppliersActivity open(WeddingParse wedding) throws Exception {
        join(wedding.getCodeNovio());
        SuppliersActivity activity = Robolectric.buildActivity(SuppliersActivity.class).setup().get();
        // The action bar toggle is only touched after the list has loaded.
        waitFor(() -> ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null);
        // The couple's edit mode.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionOptional).performClick();
        return activity;
    }

    @Test
    public void listsTheWeddingsAndEveryonesSuppliersAndDeletesOnlyItsOwn() throws Exception {
        signUp("Novia");
        WeddingParse wedding = newWedding(false).getWeddingParse();
        // The tag keeps these names apart from suppliers left by earlier tests, since "all"
        // suppliers appear in every wedding's list.
        String tag = unique();
        SuppliersParse own = supplier(wedding.getObjectId(), "Floristería " + tag, true);
        SuppliersParse all = supplier("all", "Fotógrafo " + tag, true);
        supplier(wedding.getObjectId(), "Retirado " + tag, false);
        // Belongs to a second wedding, so it must not appear in this one's list.
        supplier(newWedding(false).getWeddingParse().getObjectId(), "Ajeno " + tag, true);

        SuppliersActivity activity = open(wedding);
        ListView list = activity.findViewById(R.id.listView);
        assertTrue(row(list, "Floristería " + tag) != null);
        assertTrue(row(list, "Fotógrafo " + tag) != null);
        assertEquals(null, row(list, "Retirado " + tag));
        assertEquals(null, row(list, "Ajeno " + tag));

        // Edit mode: everyone's supplier has no edit controls; the wedding's own one is deleted.
        assertEquals(View.GONE, row(list, "Fotógrafo " + tag).findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, row(list, "Fotógrafo " + tag).findViewById(R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Floristería " + tag).findViewById(R.id.edit).getVisibility());
        row(list, "Floristería " + tag).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(list, "Floristería " + tag) == null);
        // The server count must drop to 0 too, so the supplier is removed and not just dropped
        // from the list.
        waitFor(() -> ParseQuery.getQuery(SuppliersParse.class).whereEqualTo("objectId", own.getObjectId()).count() == 0);
        // Removes the shared fixture so it does not show in later tests' lists.
        all.delete();
    }

    @Test
    public void coupleAddsASupplier() throws Exception {
        signUp("Novia");
        WeddingParse wedding = newWedding(false).getWeddingParse();
        SuppliersActivity activity = open(wedding);
        // In edit mode the header row starts the editor for a new supplier.
        activity.findViewById(R.id.headerLayout).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuppliersEditActivity.class.getName(), started.getComponent().getClassName());

        SuppliersEditActivity edit = Robolectric.buildActivity(SuppliersEditActivity.class, started).setup().get();
        // The form binds its save listener asynchronously, and a click before that would be lost.
        waitFor(() -> edit.findViewById(R.id.save).hasOnClickListeners());
        ((EditText) edit.findViewById(R.id.name)).setText("Catering Sol");
        ((EditText) edit.findViewById(R.id.description)).setText("Catering");
        ((EditText) edit.findViewById(R.id.phone)).setText("600333444");
        ((EditText) edit.findViewById(R.id.email)).setText("sol@example.com");
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);

        // Found by this wedding's id; exactly one match means the save ran once and linked the
        // supplier to this wedding.
        List<SuppliersParse> saved = ParseQuery.getQuery(SuppliersParse.class)
                .whereContainsAll(SuppliersParse.FIELD_WEDDINGS, Arrays.asList(wedding.getObjectId())).find();
        assertEquals(1, saved.size());
        SuppliersParse supplier = saved.get(0);
        // Not dirty means the fetched copy has no unsaved local changes, so the values below are
        // as stored.
        assertFalse(supplier.isDirty());
        assertEquals("Catering Sol", supplier.getFieldName());
        assertEquals("Catering", supplier.getFieldDescription());
        assertEquals("600333444", supplier.getFieldPhone());
        assertEquals("sol@example.com", supplier.getFieldMail());
        // The form has no active field, yet the saved supplier must be active so the list shows
        // it.
        assertTrue(supplier.getBoolean(SuppliersParse.FIELD_ACTIVE));
    }

    @Test
    public void aSupplierThatCannotBeSavedKeepsTheScreenOpenAndSaysSo() throws Exception {
        signUp("Novia");
        join(newWedding(false).getWeddingParse().getCodeNovio());
        SuppliersEditActivity edit = Robolectric.buildActivity(SuppliersEditActivity.class).setup().get();
        waitFor(() -> edit.findViewById(R.id.save).hasOnClickListeners());
        ((EditText) edit.findViewById(R.id.name)).setText("Catering Sol");
        // Changed only after the form is ready, so just the save goes to the other address.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        edit.findViewById(R.id.save).performClick();
        // Waits for either outcome, then requires the dialog branch with the screen still open.
        waitFor(() -> edit.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(edit.isFinishing());
    }
}
