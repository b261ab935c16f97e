package com.branevia.mobile.route;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.api.API;
import com.branevia.mobile.fragments.RouteStepsFragment;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Getting routes: the chart, a picked route's steps and its lines and markers on the map. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    @Before
    public void server() {
        TestSupport.server();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.step_description)).getText().toString());
        }
        return rows;
    }

    @Test
    public void routesShowInTheChartAndAPickedOneShowsItsStepsAndPathOnTheMap() {
        IFRoutePlanner planner = Planner.open();
        Planner.typeAndPick(planner, R.id.toField, "market", 0);
        Planner.getRoutes(planner);
        assertEquals(View.VISIBLE, planner.findViewById(R.id.ganttContainer).getVisibility());
        assertEquals(3, planner.getCurrentRoutes().length);

        Planner.pickFirstRoute(planner);
        // the chart sorts the routes by departure, so the first row is the first route now
        GMRoute picked = planner.getCurrentRoutes()[0];
        GMRoute.Step ride = picked.getLegs()[0].getSteps()[1];
        assertEquals(View.VISIBLE, planner.findViewById(R.id.routeOverviewFragment).getVisibility());
        List<String> steps = rows((ListView) planner.findViewById(R.id.stepsList));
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
        assertEquals(path.get(path.size() / 2), label.getPosition());
    }

    @Test
    public void noRouteIsFoundToAPlaceTooFarAway() {
        IFRoutePlanner planner = Planner.open();
        Planner.typeAndPick(planner, R.id.toField, "harbor town", 0);
        planner.getBottomBarButton().performClick();
        assertEquals(planner.getString(R.string.info_first_gantt_no_routes_for, planner.getString(R.string.company_name)), Planner.toast());
        assertNull(planner.getCurrentRoutes());
        assertEquals(View.INVISIBLE, planner.findViewById(R.id.ganttContainer).getVisibility());
    }

    @Test
    public void theArrivalEndsTheStepsAlsoWhenAnEarlierLegHasNoDepartureTime() throws Exception {
        HashMap<String, String> trip = new HashMap<>();
        trip.put("origin", "35.228958,-80.841586");
        trip.put("destination", "35.221744,-80.81227");
        JSONObject route = API.callApiFunction("transit/gettransitroutes", trip, null).response.getJSONArray("data").getJSONObject(0);
        JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
        JSONObject untimed = new JSONObject(leg.toString());
        untimed.remove("departure_time");
        route.put("legs", new JSONArray().put(untimed).put(leg));

        RouteStepsFragment steps = new RouteStepsFragment();
        Bundle args = new Bundle();
        args.putString("route_json", route.toString());
        steps.setArguments(args);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, steps).commitNow();

        List<GMRoute.Step> list = steps.getSteps();
        assertEquals("ARRIVAL", list.get(list.size() - 1).getTravelMode());
        String arrival = leg.getJSONObject("arrival_time").getString("text").toUpperCase();
        assertEquals(host.getString(R.string.info_first_route_overview_arriving_at) + " " + arrival.replace("AM", " AM").replace("PM", " PM"),
                text(host, R.id.routeDetails));
    }
}
