/*
 * Publishes vehicle positions over HTTP to the local server's publish endpoint and checks how the
 * planner turns them into bus markers. It covers first placement, a move to a new position, hiding
 * of distant vehicles, and filtering by the picked route's line. publish() builds and sends each
 * message; vehicle() reads the planner's private vehicles map by reflection and waits for an id to
 * appear. Markers are checked as model objects, so no drawing is needed.
 */
package com.branevia.mobile.route;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.transit.models.TrackingMessage;
import com.branevia.mobile.utils.ApplicationSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Live vehicles: positions published on the operator's channel move bus markers on the map. */
@RunWith(RobolectricTestRunner.class)
public class LiveVehiclesTest {

    /** Publishes a vehicle's position through the stand-in's PubNub publish call. */
    private static void publish(IFRoutePlanner planner, String id, double lat, double lng) throws Exception {
        // Vehicles published without a line go on line "12", which the last part of the test
        // compares with the picked route's line.
        publish(planner, id, "12", lat, lng);
    }

    private static void publish(IFRoutePlanner planner, String id, String line, double lat, double lng) throws Exception {
        // The label and the routeId both carry the line, and each message holds exactly one
        // vehicle.
        String message = "{\"vehicles\":[{\"label\":\"" + line + "\",\"vehicleId\":\"" + id + "\",\"routeId\":\"" + line + "\",\"latitude\":" + lat + ",\"longitude\":" + lng + "}]}";
        String channel = "bundled_vehicle_position_" + ApplicationSettings.getOperatorId(planner);
        // The path follows PubNub's REST publish form: publish key, subscribe key, signature,
        // channel, callback, then the encoded message. URLEncoder writes spaces as '+', which
        // would stay a literal plus in a path, so it is swapped for %20.
        URL url = new URL("http://127.0.0.1:18089/publish/stub-pub-key/stub-sub-key/0/" + channel + "/0/"
                + URLEncoder.encode(message, "UTF-8").replace("+", "%20"));
        try (InputStream in = url.openStream()) {
            // A reply beginning [1,"Sent" means success. Any other reply fails the test here,
            // instead of later as a vehicle that never appears.
            assertTrue(new String(in.readAllBytes()).startsWith("[1,\"Sent\""));
        }
    }

    private static TrackingMessage.TrackedVehicle vehicle(IFRoutePlanner planner, String id) {
        Map<String, TrackingMessage.TrackedVehicle> vehicles = ReflectionHelpers.getField(planner, "vehicles");
        return TestSupport.await(() -> vehicles.get(id));
    }

    @Test
    public void aPublishedPositionShowsABusThatMovesWithTheNextOne() throws Exception {
        TestSupport.server();
        IFRoutePlanner planner = Planner.open();
        publish(planner, "bus-7", 35.2291, -80.8416);
        Marker bus = vehicle(planner, "bus-7").getMarker();
        assertEquals(new LatLng(35.2291, -80.8416), bus.getPosition());
        assertTrue(bus.isVisible());

        // the marker glides there over a second
        publish(planner, "bus-7", 35.2300, -80.8400);
        // The model's latitude changes before the marker has finished moving, so the new value is
        // awaited first and the animation is then given its time.
        TestSupport.await(() -> vehicle(planner, "bus-7").getLatitude() == 35.2300);
        Planner.idle(1100);
        assertEquals(35.2300, bus.getPosition().latitude, 1e-4);
        assertEquals(-80.8400, bus.getPosition().longitude, 1e-4);

        // more than 1500 m from the map's centre: on the map, but hidden
        publish(planner, "bus-9", 35.3071, -80.7352);
        assertFalse(vehicle(planner, "bus-9").getMarker().isVisible());

        // a picked route shows its own line's vehicles, near or far, and hides the other lines'
        Planner.typeAndPick(planner, R.id.toField, "market", 0);
        Planner.getRoutes(planner);
        Planner.pickFirstRoute(planner);
        GMRoute picked = ReflectionHelpers.getField(planner, "selectedRoute");
        String line = picked.getRouteData().getRouteDetails()[0].getRouteId();
        assertEquals(line.equals("12"), bus.isVisible());
        assertEquals(line.equals("12"), vehicle(planner, "bus-9").getMarker().isVisible());
        publish(planner, "bus-20", line, 35.3071, -80.7352);
        // Appending X gives a line id that differs from the picked one whatever it is, so bus-21
        // stays hidden even though it sits where bus-7 was shown.
        publish(planner, "bus-21", line + "X", 35.2291, -80.8416);
        assertTrue(vehicle(planner, "bus-20").getMarker().isVisible());
        assertFalse(vehicle(planner, "bus-21").getMarker().isVisible());
    }
}
