/*
 * Exercises the wedding planning screens under Robolectric against a Parse backend: the event
 * list, creating an event through the date and location pickers, and a save that fails. Each test
 * builds its data with the base class helpers signUp, newWedding and join, then drives the
 * activities and polls with waitFor until asynchronous results show. The create test delivers the
 * location result by hand: it pauses and stops the edit screen before the picker and restarts it
 * afterwards, so the callbacks come in the framework's order. Saved data is checked by querying
 * the server, not only the screen.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.oblatia.laputasuegra.activity.PlanificationActivity;
import com.oblatia.laputasuegra.activity.PlanificationEditActivity;
import com.oblatia.laputasuegra.activity.SetLocationActivity;
import com.oblatia.laputasuegra.model.EventsParse;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

public class PlanningTest extends AppTestBase {

    /**
     * Saves one event on day `day` of May 2030 at 12:00 and sets its active flag directly, so a
     * test can choose both the sort order and which events the list must hide.
     */
    private EventsParse event(WeddingParse wedding, String name, int day, boolean active) throws Exception {
        EventsParse event = new EventsParse(wedding);
        event.setFieldName(name);
        Calendar date = Calendar.getInstance();
        date.set(2030, Calendar.MAY, day, 12, 0);
        event.setFieldDate(date.getTime());
        event.put(EventsParse.FIELD_ACTIVE, active);
        event.save();
        return event;
    }

    /**
     * Builds the row the adapter would show at that position, with no recycled view, and reads its
     * name label.
     */
    private static String rowName(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void listsActiveEventsOfTheWeddingInDateOrder() throws Exception {
        signUp("Novia");
        WeddingCustomizedParse customized = newWedding(false);
        WeddingParse wedding = customized.getWeddingParse();
        join(wedding.getCodeNovio());
        // Events are saved out of date order (day 20 before day 10), so the list has to sort them;
        // only these two active ones of this wedding must appear, giving 2 rows.
        event(wedding, "Cena", 20, true);
        event(wedding, "Ceremonia", 10, true);
        event(wedding, "Cancelado", 15, false);
        // This event belongs to a second wedding that the user has not joined, so it must not be
        // listed.
        event(newWedding(false).getWeddingParse(), "Otra boda", 12, true);

        PlanificationActivity activity = Robolectric.buildActivity(PlanificationActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        // The adapter is set only once the events have loaded, so the list is polled until it has
        // one.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ceremonia", rowName(list, 0));
        assertEquals("Cena", rowName(list, 1));
    }

    @Test
    public void coupleCreatesAnEventWithDatePhoneAndLocation() throws Exception {
        signUp("Novia");
        WeddingParse wedding = newWedding(false).getWeddingParse();
        join(wedding.getCodeNovio());

        // The couple turns on edit mode and taps the header row that adds an event.
        PlanificationActivity list = Robolectric.buildActivity(PlanificationActivity.class).setup().get();
        waitFor(() -> ((ListView) list.findViewById(R.id.listView)).getAdapter() != null);
        // The optional action bar button turns on edit mode, which makes the header row visible;
        // the assertion checks that.
        list.getSupportActionBar().getCustomView().findViewById(R.id.actionOptional).performClick();
        View header = list.findViewById(R.id.headerLayout);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        // Robolectric records the started intent without launching the activity, so the edit
        // screen is built from that intent.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(PlanificationEditActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PlanificationEditActivity> controller = Robolectric.buildActivity(PlanificationEditActivity.class, started).setup();
        PlanificationEditActivity edit = controller.get();
        // The test waits until save has a listener before typing, so the form is ready.
        waitFor(() -> edit.findViewById(R.id.save).hasOnClickListeners());
        ((EditText) edit.findViewById(R.id.nameEvent)).setText("Banquete");
        ((EditText) edit.findViewById(R.id.phone)).setText("600111222");

        // The date: the picker dialog, set to 20 June 2031 18:30, then OK.
        edit.findViewById(R.id.selectTime).performClick();
        // The picker is a dialog fragment shown under the tag SlideDateTimePicker, and its window
        // is searched for the platform date and time widgets.
        waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker") != null);
        AlertDialog picker = (AlertDialog) ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker")).getDialog();
        View pickerView = picker.getWindow().getDecorView();
        find(pickerView, DatePicker.class).updateDate(2031, Calendar.JUNE, 20);
        find(pickerView, TimePicker.class).setHour(18);
        find(pickerView, TimePicker.class).setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label has the format dd.MM.yy HH:mm, so 20 June 2031 at 18:30 reads 20.06.31 18:30.
        waitFor(() -> "20.06.31 18:30".equals(((TextView) edit.findViewById(R.id.selectTime)).getText().toString()));

        // The location: the map link opens the picker; a tap on its map and save answer the point.
        edit.findViewById(R.id.mapTextView).performClick();
        waitFor(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
        Intent locationIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The edit screen is paused and stopped, as happens when the picker activity covers it.
        controller.pause().stop();
        SetLocationActivity location = Robolectric.buildActivity(SetLocationActivity.class, locationIntent).setup().get();
        View map = location.getFragmentManager().findFragmentById(R.id.map).getView();
        // A down event and an up event at (30, 40) make one tap on the map view. The test only
        // requires a non-zero point back, not particular coordinates.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        location.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        Intent result = shadowOf(location).getResultIntent();
        // A default of 0 turns a missing extra into the point 0,0, which the check further down
        // rejects.
        double lat = result.getDoubleExtra(SetLocationActivity.COORDS_LAT, 0);
        double lng = result.getDoubleExtra(SetLocationActivity.COORDS_LONG, 0);

        // Back on the edit screen, as the framework returns: the result before the resume.
        controller.restart();
        shadowOf(edit).receiveResult(locationIntent, Activity.RESULT_OK, result);
        controller.resume();
        waitFor(() -> getString(R.string.edit_event_title).equals(
                ((TextView) edit.getSupportActionBar().getCustomView().findViewById(R.id.actionTitle)).getText().toString()));
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);

        // Read back from the server, so the assertions cover what was stored rather than local
        // objects.
        List<EventsParse> events = ParseQuery.getQuery(EventsParse.class).whereEqualTo(EventsParse.FIELD_WEDDING, wedding).find();
        assertEquals(1, events.size());
        EventsParse saved = events.get(0);
        // Not dirty means that no local change is left unsaved.
        assertFalse(saved.isDirty());
        assertEquals("Banquete", saved.getFieldName());
        assertEquals("600111222", saved.getFieldPhone());
        Calendar date = Calendar.getInstance();
        date.setTime(saved.getFieldDate());
        assertEquals(2031, date.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, date.get(Calendar.MONTH));
        assertEquals(20, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(18, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, date.get(Calendar.MINUTE));
        ParseGeoPoint point = saved.getFieldLocation();
        // Guards against a missing result, whose 0,0 default would otherwise match an empty stored
        // point.
        assertFalse(lat == 0 && lng == 0);
        assertEquals(lat, point.getLatitude(), 1e-6);
        assertEquals(lng, point.getLongitude(), 1e-6);
    }

    @Test
    public void anEventThatCannotBeSavedKeepsTheScreenOpenAndSaysSo() throws Exception {
        signUp("Novia");
        join(newWedding(false).getWeddingParse().getCodeNovio());
        PlanificationEditActivity edit = Robolectric.buildActivity(PlanificationEditActivity.class).setup().get();
        waitFor(() -> edit.findViewById(R.id.save).hasOnClickListeners());
        ((EditText) edit.findViewById(R.id.nameEvent)).setText("Banquete");
        // From here on, every request goes to a local port where no server answers, so the save
        // fails.
        ParseTestSupport.setServer("http://127.0.0.1:9/parse/");
        edit.findViewById(R.id.save).performClick();
        // The test waits for either outcome, so a wrongful finish fails the assertion below
        // instead of timing out.
        waitFor(() -> edit.isFinishing() || ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertFalse(edit.isFinishing());
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
