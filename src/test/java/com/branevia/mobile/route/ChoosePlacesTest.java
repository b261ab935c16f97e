/*
 * Exercises the four ways the planner's two place fields get filled: picking an autocomplete
 * suggestion, typing an address and pressing Done, dragging the map under its centre marker, and
 * tapping a recent search. Every test starts from the planner as Planner.open() leaves it: the
 * start field holds CENTRAL and there is no destination. The bottom bar button is checked to
 * become clickable only once both ends are set.
 */
package com.branevia.mobile.route;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFRoutePlanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.branevia.mobile.route.Planner.CENTRAL;
import static com.branevia.mobile.route.Planner.MARKET;
import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Choosing the start and the destination: suggestions, typed addresses, the map, recent searches. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePlacesTest {

    /**
     * A fresh planner for each test, opened in openPlanner after the server has started.
     */
    private IFRoutePlanner planner;

    @Before
    public void openPlanner() {
        TestSupport.server();
        planner = Planner.open();
    }

    @Test
    public void aPickedSuggestionBecomesTheDestinationAndSwapExchangesTheEnds() {
        // With only the start filled in, the bottom bar button cannot be pressed yet.
        assertFalse(planner.getBottomBarButton().isClickable());
        Planner.typeAndPick(planner, R.id.toField, "market", 0);
        assertEquals(MARKET, text(planner, R.id.toField));
        assertTrue(planner.getBottomBarButton().isClickable());

        planner.findViewById(R.id.switcher).performClick();
        assertEquals(MARKET, text(planner, R.id.fromField));
        assertEquals(CENTRAL, text(planner, R.id.toField));
    }

    @Test
    public void aTypedAddressIsLookedUpOnDoneAnUnknownOneWarns() {
        Planner.enter(planner, R.id.toField, "9201 College Blvd");
        assertEquals("University Campus, 9201 College Blvd, Branevia City, NC 28223", text(planner, R.id.toField));

        // An address the lookup cannot resolve shows the geocode error toast and empties the
        // field. The button turns unclickable again because the destination is gone.
        Planner.enter(planner, R.id.toField, "1 Nowhere Lane");
        assertEquals(planner.getString(R.string.info_first_geocode_error_toast), Planner.toast());
        assertEquals("", text(planner, R.id.toField));
        assertFalse(planner.getBottomBarButton().isClickable());
    }

    @Test
    public void draggingTheMapSetsThePlaceUnderTheMarker() {
        // zoom 15: a drag 72 px left and 27 px down brings City Library under the centre marker
        View map = planner.getFragmentManager().findFragmentById(R.id.mapFragment).getView();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 170, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 88, 197, 0));
        // The pin is checked mid-drag, after a short idle but before ACTION_UP, so it must show
        // while the finger is still down.
        Planner.idle(100);
        assertEquals(View.VISIBLE, planner.findViewById(R.id.startEndMarkerPin).getVisibility());
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 88, 197, 0));
        // After the release, the lookup for the new centre runs asynchronously, so the destination
        // is awaited by its prefix; the start field keeps its first address.
        Planner.idle(300);
        TestSupport.await(() -> text(planner, R.id.toField).startsWith("City Library, 310 Park Ave"));
        assertEquals(CENTRAL, text(planner, R.id.fromField));
        assertTrue(planner.getBottomBarButton().isClickable());
    }

    @Test
    public void aCancelledTouchOnTheMapLiftsNoMarker() {
        View map = planner.getFragmentManager().findFragmentById(R.id.mapFragment).getView();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 170, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, 160, 170, 0));
        // A full second passes, so any delayed showing of the pin would already have happened.
        Planner.idle(1000);
        assertTrue(planner.findViewById(R.id.startEndMarkerPin).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aPickedPlaceIsOfferedAgainFromRecentSearches() {
        Planner.typeAndPick(planner, R.id.toField, "market", 0);
        // Typing into the start field after a pick lists the picked place as the single recent
        // search. Its rows are built straight from the adapter.
        Planner.type(planner, R.id.fromField, "Market");
        ListView recent = planner.findViewById(R.id.searchHistoryList);
        assertEquals(1, recent.getAdapter().getCount());
        View row = recent.getAdapter().getView(0, null, recent);
        assertEquals(MARKET, ((android.widget.TextView) row.findViewById(R.id.history_item)).getText().toString());

        recent.performItemClick(row, 0, 0);
        TestSupport.await(() -> text(planner, R.id.fromField).equals(MARKET));
    }
}
