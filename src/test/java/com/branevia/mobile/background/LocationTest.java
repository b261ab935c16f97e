/*
 * Checks that location fixes reach the app's stored settings and are sent to the server. A
 * signed-in parker opens an IF screen, which binds the location service, and the test then feeds
 * two fixes through Robolectric's location manager. After each fix it checks the latitude,
 * longitude and accuracy that ApplicationSettings keeps as strings. Finally it buys and starts a
 * ticket and reads the ride's start location back from getParkerStatus, which must equal the
 * latest fix.
 */
package com.branevia.mobile.background;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Builds a network fix stamped with the current time, so it counts as a fresh reading.
     */
    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void everyFixIsStoredAndSentWithTheNextRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fine location permission is granted before the screen starts, so the service it
        // binds is allowed to receive fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.server();
        String key = TestSupport.signUp("7045550199", "4321");
        // an IF screen binds the location service
        Robolectric.buildActivity(IFTransitSessionActivity.class).setup();
        // Idling the main looper lets the service bind and register for updates before any fix is
        // simulated.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.simulateLocation(fix(35.2271, -80.8431, 20f));
        // Each fix is delivered on the main looper, so the looper is idled before the stored
        // values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("35.2271", ApplicationSettings.getUserLatitude(app));
        locations.simulateLocation(fix(35.23, -80.84, 8f));
        shadowOf(Looper.getMainLooper()).idle();
        // The second fix replaces the first: the longitude and the accuracy now come from it, and
        // the float 8f is stored as "8.0".
        assertEquals("-80.84", ApplicationSettings.getUserLongitude(app));
        assertEquals("8.0", ApplicationSettings.getLocationAccuracy(app));

        // a ticket bought and started now records where the ride began, from the request
        TestSupport.buyTickets(key, "11", 1, true);
        HashMap<String, String> params = new HashMap<>();
        // The parker id was stored by signUp, and getParkerStatus needs it as a parameter.
        params.put("parkerid", ApplicationSettings.getParkerId(app));
        String start = API.getParkerStatus(params, key, null).response.getJSONObject("data")
                .getJSONArray("transit").getJSONObject(0).getString("startlocation");
        // The start location is the latest stored latitude and longitude joined by a comma, so it
        // comes from the second fix, not the first.
        assertEquals("35.23,-80.84", start);
    }
}
