/*
 * Gathers the steps the route tests repeat on IFRoutePlanner: opening it the way the app does,
 * filling fields, asking for routes, tapping a route in the chart, and running the main looper
 * forward. Every step that starts asynchronous work ends by waiting on a visible result through
 * TestSupport.await, so callers can assert straight after it returns. The server must be started
 * before open(), and open() must come before any other step.
 */
package com.branevia.mobile.route;

import static com.branevia.mobile.TestSupport.text;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.utils.ApplicationSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The route planner as the app opens it, and the steps the route tests take on it. */
final class Planner {

    /**
     * The full addresses the planner shows for its start point and for the first suggestion of
     * "market"; tests compare field texts against these.
     */
    static final String CENTRAL = "Central Station, 100 Main St, Branevia City, NC 28202";
    static final String MARKET = "Market Hall, 8 Market Sq, Branevia City, NC 28204";

    private Planner() {
    }

    /**
     * With the stand-in started: the app starts, the terms are accepted, the landing page's skip
     * button opens the planner; returns once its map is up and the start field holds the address
     * of the map's first position (the operator's default point, by Central Station).
     */
    static IFRoutePlanner open() {
        ApplicationSettings.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, TestSupport.launch()).setup().get();
        landing.findViewById(R.id.skipButton).performClick();
        Intent intent = TestSupport.nextStarted(landing);
        assertEquals(IFRoutePlanner.class.getName(), intent.getComponent().getClassName());
        // The planner is built from the very intent the skip button started, so it receives
        // whatever extras the landing page put in.
        IFRoutePlanner planner = Robolectric.buildActivity(IFRoutePlanner.class, intent).setup().get();
        TestSupport.await(() -> text(planner, R.id.fromField).equals(CENTRAL));
        return planner;
    }

    /** Lets the screen's timers and animations run for ms milliseconds. */
    static void idle(long ms) {
        // Advances the main looper's clock and runs the tasks and animation frames that fall due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The message of the last PToaster toast, once there is one. */
    static String toast() {
        // Returns null until a toast exists, which keeps the wait going. The text is read from the
        // toast's own view, which holds a toast_message field.
        return TestSupport.await(() -> ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
    }

    /** Types into a field and picks the suggestion at index; returns once its place is resolved. */
    static void typeAndPick(IFRoutePlanner planner, int field, String typed, int index) {
        EditText edit = type(planner, field, typed);
        // Lets delayed work set off by the text change run before the suggestion list is read.
        idle(600);
        ListView list = planner.findViewById(R.id.autoCompleteResultList);
        // index must be below the number of suggestions, or this wait can never end.
        TestSupport.await(() -> list.getAdapter().getCount() > index);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // The field counts as resolved once it is enabled again and holds text.
        TestSupport.await(() -> edit.isEnabled() && edit.getText().length() > 0);
    }

    static EditText type(IFRoutePlanner planner, int field, String typed) {
        EditText edit = planner.findViewById(field);
        // Focus is taken first, as a user's tap would take it, and only then is the text set.
        edit.requestFocus();
        edit.setText(typed);
        return edit;
    }

    /** Types an address and presses Done on the keyboard; returns once the lookup has ended. */
    static void enter(IFRoutePlanner planner, int field, String typed) {
        EditText edit = type(planner, field, typed);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The field stays disabled while the lookup runs, so its return to enabled marks the end,
        // for found and unfound addresses alike.
        TestSupport.await(edit::isEnabled);
    }

    /** Presses Get Routes and waits for the routes' chart to slide up. */
    static void getRoutes(IFRoutePlanner planner) {
        planner.getBottomBarButton().performClick();
        TestSupport.await(() -> planner.getCurrentRoutes() != null);
        idle(1000);
    }

    /** Taps the chart's row of the route that leaves first (the chart's first row). */
    static void pickFirstRoute(IFRoutePlanner planner) {
        View gantt = planner.findViewById(R.id.ganttCanvas);
        // Drawing once into an off-screen bitmap the size of the chart makes it compute the rows
        // the tap is matched against. The chart must already have a non-zero size, or createBitmap
        // throws.
        gantt.draw(new Canvas(Bitmap.createBitmap(gantt.getWidth(), gantt.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        gantt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 70, 110, 0));
        // A DOWN and an UP at the same point, 50 ms apart, make a tap.
        gantt.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 70, 110, 0));
        idle(1000);
    }
}
