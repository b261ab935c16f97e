/*
 * Tests the planner's travel-time choice. The picker opens from timePickerButton, a mode radio is
 * chosen, tomorrow 9:30 is set through the date and time dialogs for timed modes, and confirm or
 * cancel closes it. The button's label then reflects the stored choice, and routes fetched
 * afterwards are checked against a time window around the picked moment. Two further tests open
 * the picker on a barely created planner and round-trip a RouteTimeSettings through a Parcel.
 */
package com.branevia.mobile.route;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Parcel;
import android.widget.RadioButton;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.fragments.TransitDateTimePickerFragment;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.utils.RouteTimeSettings;
import com.branevia.mobile.transit.utils.TimeMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** When to travel: leave now, leave at or arrive by, from the date and time picker. */
@RunWith(RobolectricTestRunner.class)
public class TimeChoiceTest {

    /**
     * Opened afresh before each test with MARKET as the destination, so routes can be fetched.
     */
    private IFRoutePlanner planner;
    /** Tomorrow at 9:30, the time picked (the picker keeps the seconds of its first time). */
    private final Calendar picked = Calendar.getInstance();

    @Before
    public void openPlannerToMarketHall() {
        TestSupport.server();
        planner = Planner.open();
        Planner.typeAndPick(planner, R.id.toField, "market", 0);
        picked.add(Calendar.DATE, 1);
        picked.set(Calendar.HOUR_OF_DAY, 9);
        picked.set(Calendar.MINUTE, 30);
        // Milliseconds are left unchanged; they drop out when the tests divide getTimeInMillis()
        // by 1000.
        picked.set(Calendar.SECOND, 0);
    }

    /** Opens the picker, chooses the mode and (unless leave now) tomorrow 9:30, then presses button. */
    private void choose(int mode, boolean pickTime, int button) {
        planner.findViewById(R.id.timePickerButton).performClick();
        Planner.idle(300);
        planner.findViewById(mode).performClick();
        if (pickTime) {
            planner.findViewById(R.id.dateButton).performClick();
            Planner.idle(100);
            // Each dialog is taken as the latest one shown, so the date dialog must be closed
            // before the time button is pressed.
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            planner.findViewById(R.id.timeButton).performClick();
            Planner.idle(100);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(9, 30);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        planner.findViewById(button).performClick();
        // Gives the picker time to close before the caller reads the label.
        Planner.idle(500);
    }

    private String label(String action) {
        // Uses the default locale's month name, as the button's label must match. The result
        // reads: the action, then the month name, day and four-digit year, then "at 9:30 AM".
        return action + " " + new SimpleDateFormat("MMMM d, yyyy").format(picked.getTime()) + " at 9:30 AM";
    }

    /** Every route's first departure (or last arrival) lies in [from, from + span) seconds. */
    private void assertRoutes(boolean arrival, long from, long span) {
        for (GMRoute r : planner.getCurrentRoutes()) {
            // Only the first leg's times are compared; t and from are both epoch seconds.
            long t = arrival ? r.getLegs()[0].getArrivalTime().getValue() : r.getLegs()[0].getDepartureTime().getValue();
            assertTrue(t + " in " + from + "+" + span, t >= from && t < from + span);
        }
    }

    @Test
    public void leaveAtIsKeptWhenAChangeIsCancelledAndRoutesLeaveFromThen() {
        assertEquals(planner.getString(R.string.info_first_search_leave_now), text(planner, R.id.timePickerButton));
        choose(R.id.leaveAt, true, R.id.confirmButton);
        assertEquals(label("Leave at"), text(planner, R.id.timePickerButton));

        // A change of mode that is then cancelled must leave both the label and the checked radio
        // at Leave at.
        choose(R.id.arriveBy, false, R.id.cancelButton);
        assertEquals(label("Leave at"), text(planner, R.id.timePickerButton));
        planner.findViewById(R.id.timePickerButton).performClick();
        Planner.idle(300);
        assertTrue(((RadioButton) planner.findViewById(R.id.leaveAt)).isChecked());
        planner.findViewById(R.id.cancelButton).performClick();
        Planner.idle(500);

        Planner.getRoutes(planner);
        // each line's first run from the stop after the walk there: within a headway (20 min at most)
        assertRoutes(false, picked.getTimeInMillis() / 1000, 20 * 60 + 60);
    }

    @Test
    public void arriveByRoutesReachTheDestinationOnEachLinesLastRunBeforeThen() {
        choose(R.id.arriveBy, true, R.id.confirmButton);
        assertEquals(label("Arrive by"), text(planner, R.id.timePickerButton));

        Planner.getRoutes(planner);
        // Arrivals must fall in [T - 1200, T + 60): a headway before the deadline, plus 60 s after
        // it.
        assertRoutes(true, picked.getTimeInMillis() / 1000 - 20 * 60, 20 * 60 + 60);
    }

    @Test
    public void thePickerOpensBeforeTheMapHasLoaded() {
        // Only create() runs, with no start or resume, so the map is not ready when the button is
        // pressed.
        IFRoutePlanner fresh = Robolectric.buildActivity(IFRoutePlanner.class).create().get();
        fresh.findViewById(R.id.timePickerButton).performClick();
        Planner.idle(300);
        assertTrue(fresh.getFragmentManager().findFragmentById(R.id.routePlanner) instanceof TransitDateTimePickerFragment);
    }

    @Test
    public void aSettingWithoutATimeIsKeptThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new RouteTimeSettings(TimeMode.LEAVE_NOW, null).writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read from where writing began.
        parcel.setDataPosition(0);
        RouteTimeSettings read = RouteTimeSettings.CREATOR.createFromParcel(parcel);
        assertEquals(TimeMode.LEAVE_NOW, read.getMode());
        // A LEAVE_NOW setting with a null time must come back with a null time rather than
        // failing.
        assertNull(read.getDateTime());
    }
}
