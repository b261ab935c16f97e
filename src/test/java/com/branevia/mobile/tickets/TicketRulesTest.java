/*
 * Checks, on Robolectric, how tickets and transit sessions work out their state from server JSON
 * read with the app's Gson. A session's status comes from its start time and seconds left, and a
 * ticket's usability comes from its usage window. Every timestamp is built from the current clock
 * in UTC, so the expectations hold whenever the test runs.
 */
package com.branevia.mobile.tickets;

import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.utils.Parker;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {

    private static final Gson GSON = IFToolBox.newGson();

    /**
     * Formats now plus the given hours as a UTC "yyyy-MM-dd HH:mm:ss" string, so -1 gives an hour
     * ago. The long literal makes hours * 3600000L a long product, so large hour counts can't
     * overflow int.
     */
    private static String utcHoursFromNow(int hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    /**
     * Splices the arguments into the JSON unquoted, so callers pass either the literal null or a
     * string that already has its quotes; the id is always "1".
     */
    private static Ticket ticket(String since, String until) {
        return GSON.fromJson("{\"id\":\"1\",\"usagesince\":" + since + ",\"usageuntil\":" + until + "}", Ticket.class);
    }

    /** Unstarted is inactive; started, it is active while time is left when the cache was loaded, less the cache's age. */
    @Test
    public void aTicketIsInactiveUntilStartedThenActiveUntilItsTimeRunsOut() throws Exception {
        // Left open on purpose: each use appends a seconds count and closes the object.
        String started = "{\"starttime_utc\":\"" + utcHoursFromNow(0) + "\",\"timetologoffinsecs\":";
        assertEquals(TransitSession.Status.INACTIVE, GSON.fromJson("{\"starttime_utc\":\"null\"}", TransitSession.class).getStatus());
        // Zero seconds left at the start time means the session is expired straight away.
        assertEquals(TransitSession.Status.EXPIRED, GSON.fromJson(started + "0}", TransitSession.class).getStatus());

        // Loaded through Parker so the session carries a load time. With one second left it is
        // active now and expired after the 1.1-second sleep.
        Parker.update(new JSONObject("{\"transit\":[" + started + "1,\"tickets\":[{\"id\":\"11\"}]}]}"));
        TransitSession session = Parker.getSessions()[0];
        assertEquals(TransitSession.Status.ACTIVE, session.getStatus());
        assertEquals(1, Parker.getActiveSessionCount());
        Thread.sleep(1100);
        assertEquals(TransitSession.Status.EXPIRED, session.getStatus());
    }

    /** Usable with no window or inside one; a future window is "before", a lone bound never usable. */
    @Test
    public void aTicketIsUsableOnlyWithinItsUsageWindow() {
        assertTrue(ticket("null", "null").canBeUsedNow());
        assertTrue(ticket("\"" + utcHoursFromNow(-1) + "\"", "\"" + utcHoursFromNow(1) + "\"").canBeUsedNow());
        Ticket future = ticket("\"" + utcHoursFromNow(1) + "\"", "\"" + utcHoursFromNow(2) + "\"");
        assertFalse(future.canBeUsedNow());
        assertEquals(Ticket.State.BEFORE_USAGE_FRAME, future.getState());
        Ticket lone = ticket("\"" + utcHoursFromNow(-1) + "\"", "null");
        assertFalse(lone.canBeUsedNow());
        assertEquals(Ticket.State.AFTER_USAGE_FRAME, lone.getState());
    }
}
