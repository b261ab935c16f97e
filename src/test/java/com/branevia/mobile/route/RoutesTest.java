/*
 * Checks route results from two sides: full planner flows that get routes to MARKET and pick one,
 * and direct checks of RouteStepsFragment, PTRoute and GanttView fed with route JSON. firstRoute()
 * asks the server's transit API for a route, which tests alter before showing it with showSteps()
 * on a plain activity. walk() builds minimal one-leg routes for the chart. Private fields of the
 * planner and the chart are read by reflection to reach map markers and row geometry.
 */
package com.branevia.mobile.route;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.api.API;
import com.branevia.mobile.fragments.RouteStepsFragment;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;
import com.branevia.mobile.transit.utils.PTRoute;
import com.branevia.mobile.views.GanttView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Getting routes: the chart, a picked route's steps and its lines and markers on the map. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    @Before
    public void server() {
        // Every test needs the server, whether it opens the planner or calls the API directly.
        TestSupport.server();
    }

    /**
     * Each row is built fresh with a null convertView, so no view is reused; only its
     * step_description text is kept, in adapter order.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.step_description)).getText().toString());
        }
        return rows;
    }

    /** The stand-in's first route from just by Central Station to Market Hall. */
    private static JSONObject firstRoute() throws Exception {
        HashMap<String, String> trip = new HashMap<>();
        trip.put("origin", "35.228958,-80.841586");
        trip.put("destination", "35.221744,-80.81227");
        // Goes straight through API.callApiFunction, without any screen, and keeps the first
        // element of the reply's data array.
        return API.callApiFunction("transit/gettransitroutes", trip, null).response.getJSONArray("data").getJSONObject(0);
    }

    /** Shows the route's steps in a RouteStepsFragment on a plain screen. */
    private static RouteStepsFragment showSteps(JSONObject route) {
        RouteStepsFragment steps = new RouteStepsFragment();
        Bundle args = new Bundle();
        args.putString("route_json", route.toString());
        steps.setArguments(args);
        // A bare Activity hosts the fragment, so the steps are shown without the planner.
        // commitNow attaches the fragment and creates its view before this method returns.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, steps).commitNow();
        return steps;
    }

    /** A route of one walking leg; no departure time when leave is null. */
    private static GMRoute walk(Long leave, long arrive) throws Exception {
        // Step and leg each last 600 seconds. All times are epoch seconds, as the tests below
        // derive them from currentTimeMillis / 1000.
        JSONObject step = new JSONObject().put("travel_mode", "WALKING").put("duration", new JSONObject().put("value", 600));
        JSONObject leg = new JSONObject().put("arrival_time", new JSONObject().put("value", arrive).put("text", "10:00am"))
                .put("duration", new JSONObject().put("value", 600)).put("steps", new JSONArray().put(step));
        // Leaving out departure_time is how a route without a departure is made.
        if (leave != null) leg.put("departure_time", new JSONObject().put("value", leave).put("text", "9:00am"));
        return new Gson().fromJson(new JSONObject().put("legs", new JSONArray().put(leg)).toString(), GMRoute.class);
    }

    @Test
    public void routesShowInTheChartAndAPickedOneShowsItsStepsAndPathOnTheMap() {
        IFRoutePlanner planner = Planner.open();
        Planner.typeAndPick(planner, R.id.toField, "market", 0);
        Planner.getRoutes(planner);
        assertEquals(View.VISIBLE, planner.findViewById(R.id.ganttContainer).getVisibility());
        // The server answers this trip with three routes.
        assertEquals(3, planner.getCurrentRoutes().length);

        Planner.pickFirstRoute(planner);
        // the chart sorts the routes by departure, so the first row is the first route now
        GMRoute picked = planner.getCurrentRoutes()[0];
        // Step 1 of the first leg is the ride, between the walk to the stop and the walk away from
        // it.
        GMRoute.Step ride = picked.getLegs()[0].getSteps()[1];
        assertEquals(View.VISIBLE, planner.findViewById(R.id.routeOverviewFragment).getVisibility());
        List<String> steps = rows((ListView) planner.findViewById(R.id.stepsList));
        // Five rows for three steps: the ride adds a get-off row, and the list ends with an
        // arrival row.
        assertEquals(5, steps.size());
        assertEquals("Walk to City Library stop", steps.get(0));
        assertTrue(steps.get(1), steps.get(1).endsWith(" " + ride.getTransitDetails().getLine().getShortName() + " towards Market Hall stop"));
        assertEquals("Get off at Market Hall stop", steps.get(2));
        assertEquals("Walk to " + Planner.MARKET, steps.get(3));
        assertTrue(steps.get(4), steps.get(4).startsWith(planner.getString(R.string.info_first_route_overview_arrival) + " "));
        assertEquals(planner.getString(R.string.info_first_buy_tickets), text(planner, R.id.info_first_bottom_bar_button));

        // one line per step on the map, and the line's label half way along the ride
        InfoFirstMapFragment map = (InfoFirstMapFragment) planner.getFragmentManager().findFragmentById(R.id.mapFragment);
        assertEquals(3, map.getSelectedRouteSegments().size());
        MarkerManager.Collection labels = ReflectionHelpers.getField(planner, "routeMarkerCollection");
        assertEquals(1, labels.getMarkers().size());
        Marker label = labels.getMarkers().iterator().next();
        List<LatLng> path = PolyUtil.decode(ride.getPolyline().getPoints());
        // The label sits at the middle point of the decoded ride polyline, found by integer
        // division: with 9 points it is index 4, with 10 it is index 5.
        assertEquals(path.get(path.size() / 2), label.getPosition());
    }

    @Test
    public void noRouteIsFoundToAPlaceTooFarAway() {
        IFRoutePlanner planner = Planner.open();
        Planner.typeAndPick(planner, R.id.toField, "harbor town", 0);
        // The click starts the search directly; Planner.getRoutes is not used because it would
        // wait for routes that never come.
        planner.getBottomBarButton().performClick();
        assertEquals(planner.getString(R.string.info_first_gantt_no_routes_for, planner.getString(R.string.company_name)), Planner.toast());
        assertNull(planner.getCurrentRoutes());
        assertEquals(View.INVISIBLE, planner.findViewById(R.id.ganttContainer).getVisibility());
    }

    @Test
    public void theArrivalEndsTheStepsAlsoWhenAnEarlierLegHasNoDepartureTime() throws Exception {
        JSONObject route = firstRoute();
        JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
        // A copy of the first leg without departure_time is placed first. The route then has an
        // untimed leg before the timed one, and the arrival must still come from the last leg.
        JSONObject untimed = new JSONObject(leg.toString());
        untimed.remove("departure_time");
        route.put("legs", new JSONArray().put(untimed).put(leg));

        RouteStepsFragment steps = showSteps(route);
        Activity host = steps.getActivity();

        List<GMRoute.Step> list = steps.getSteps();
        assertEquals("ARRIVAL", list.get(list.size() - 1).getTravelMode());
        String arrival = leg.getJSONObject("arrival_time").getString("text").toUpperCase();
        // The leg's arrival text is upper-cased and given a space before AM or PM, so 10:00am
        // becomes 10:00 AM, matching routeDetails.
        assertEquals(host.getString(R.string.info_first_route_overview_arriving_at) + " " + arrival.replace("AM", " AM").replace("PM", " PM"),
                text(host, R.id.routeDetails));
    }

    @Test
    public void stepsAreListedOnceWhenTheirViewIsMadeAgainAndARecycledRowShowsNoOldDistance() throws Exception {
        JSONObject route = firstRoute();
        route.getJSONArray("legs").getJSONObject(0).getJSONArray("steps").getJSONObject(1).getJSONObject("transit_details").put("num_stops", 0);
        RouteStepsFragment steps = showSteps(route);
        // Detaching and attaching again makes the fragment build its view a second time. The list
        // must still hold five steps, not the steps added twice.
        steps.getFragmentManager().beginTransaction().detach(steps).commitNow();
        steps.getFragmentManager().beginTransaction().attach(steps).commitNow();
        ListView list = steps.getView().findViewById(R.id.stepsList);
        assertEquals(5, list.getAdapter().getCount());

        // the walk's row, reused for the stop step, which has no distance, duration or stops
        View row = list.getAdapter().getView(0, null, list);
        assertFalse(text(row, R.id.distance_details).isEmpty());
        assertEquals("TRANSIT STOP", steps.getSteps().get(2).getTravelMode());
        // Passing row as the convertView reuses a view that still shows the walk's distance, so an
        // empty result proves the stop row clears it.
        assertEquals("", text(list.getAdapter().getView(2, row, list), R.id.distance_details));
    }

    @Test
    public void aRouteWithoutGtfsDataIsReadAndItsLineLabelShowsTheNameBesideTheIcon() throws Exception {
        JSONObject json = firstRoute();
        json.remove("gtfs_routes");
        PTRoute route = new PTRoute(json);
        assertFalse(route.isGtfsStatusOk());

        ViewGroup label = route.getLegs().get(0).getSteps().get(1).getLineLabelView();
        // measure(0, 0) passes UNSPECIFIED specs, so the label takes its natural size. The layout
        // then places its children, whose horizontal ranges must not overlap.
        label.measure(0, 0);
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        assertTrue(label.getChildAt(1).getLeft() >= label.getChildAt(0).getRight());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theChartSortsRoutesWithoutADepartureLastAndScrollsAsFarAsItsLongestRow() throws Exception {
        // Epoch seconds an hour ahead, so all three routes lie in the future.
        long now = System.currentTimeMillis() / 1000 + 3600;
        // later leaves 600 s after first, untimed has no departure, and first leaves at now.
        // setRoutes sorts the given list in place by departure, which puts untimed last.
        GMRoute later = walk(now + 600, now + 1800), untimed = walk(null, now + 100), first = walk(now, now + 3600);
        List<GMRoute> routes = Arrays.asList(later, untimed, first);
        GanttView gantt = new GanttView(Robolectric.buildActivity(Activity.class).setup().get());
        gantt.setRoutes(routes);
        assertEquals(Arrays.asList(first, later, untimed), routes);

        // Drawing fills rows and ganttWidth, which are then read by reflection.
        gantt.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        List<RectF> rows = ReflectionHelpers.getField(gantt, "rows");
        // first runs from now to now + 3600, the longest span, so row 0 reaches furthest right.
        // The scrollable width is that row's right edge plus 200.
        assertEquals(rows.get(0).right + 200f, (float) ReflectionHelpers.getField(gantt, "ganttWidth"), 0.01f);
    }
}
