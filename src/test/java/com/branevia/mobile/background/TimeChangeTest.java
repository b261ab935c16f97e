/*
 * Checks that a time-changed broadcast clears Parker's cached data only when the wall clock has
 * moved relative to the time since boot. The first broadcast fixes the baseline. The second, with
 * no change, keeps the cache. After the elapsed clock is advanced five minutes, the third
 * broadcast marks the session and profile info invalid and resets the inactive session count.
 */
package com.branevia.mobile.background;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.branevia.mobile.utils.Parker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeChangeTest {

    private static void clockSet(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED)); // "android.intent.action.TIME_SET"
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aJumpOfTheWallClockInvalidatesTheCachedParkerData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This first broadcast comes before any data is cached, so the cache checked later is the
        // one set up after it.
        clockSet(app);
        Parker.update(new JSONObject("{\"firstname\":\"Ann\"}"));
        Parker.setInactiveSessionCount(2);

        clockSet(app);
        // A broadcast with no clock change leaves the cache valid.
        assertTrue(Parker.isSessionInfoValid());
        // the wall clock now stands five minutes behind the time since boot: it was set back
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        clockSet(app);
        assertFalse(Parker.isSessionInfoValid());
        assertFalse(Parker.isProfileInfoValid());
        // Invalidation also resets the cached inactive session count, from 2 to 0.
        assertEquals(0, Parker.getInactiveSessionCount());
    }
}
