package com.branevia.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tickets: every ticket bought is one transit session of its parker (Parker.transit, the JSON of
 * the app's models/TransitSession), inactive until startdelayedriding starts it for its duration.
 * getParkerStatus sends the sessions with the seconds left until each ends (timetologoffinsecs).
 */
public class TicketFunctions {

    /** A ticket's duration when the operator's ticket gives none ("durationinsecs"): 90 minutes. */
    static final long DEFAULT_DURATION_SECS = 5400;

    static void register() {
        StubServer.function("startdelayedriding", TicketFunctions::startDelayedRiding);
        AccountFunctions.transitSessions = TicketFunctions::sessions;
    }

    /**
     * Gives the parker one inactive session for a ticket of the fare (both as the operator's fare
     * data has them), bought in the purchase purchaseId: the buying functions call this once per
     * ticket bought.
     */
    public static JSONObject issue(Parker p, String purchaseId, JSONObject fare, JSONObject ticket) {
        String fareName = fare.optString("farename", fare.optString("name"));
        JSONObject session = Json.obj(
                "ticketspurchase_id", purchaseId,
                "ticketspurchase_ptticket_id", Store.nextId(),
                "fare_id", fare.optString("fare_id", fare.optString("id")),
                "farename", fareName,
                "ticketdurationinsecs", ticket.optLong("durationinsecs", DEFAULT_DURATION_SECS),
                "sessioncontent", fareName + " - " + ticket.optString("name", ticket.optString("ticket_name")),
                "confirmationitems", new JSONArray().put(Json.obj("namelabel", "Purchase", "namevalue", purchaseId)),
                "tickets", new JSONArray().put(ticket));
        p.transit.put(session);
        return session;
    }

    /**
     * jsonParams {"tickets": [{"ticketspurchase_id", "ticketspurchase_ptticket_id", "fare_id"}...]}:
     * each named ticket of the caller, none started yet, is in use from now for its duration.
     */
    static JSONObject startDelayedRiding(Request r) throws Exception {
        Parker p = r.parker();
        JSONArray chosen = new JSONObject(r.get("jsonParams", "{}")).optJSONArray("tickets");
        if (chosen == null || chosen.length() == 0) return Json.error(400, 400);
        List<JSONObject> sessions = new ArrayList<>();
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject session = session(p, chosen.getJSONObject(i).optString("ticketspurchase_ptticket_id"));
            if (session == null || session.has("starttime_utc")) return Json.error(404, 404);
            sessions.add(session);
        }
        long now = System.currentTimeMillis();
        for (JSONObject session : sessions) {
            String usageId = Store.nextId();
            String start = utc(now);
            Json.put(session, "ticketsusage_id", usageId);
            Json.put(session, "starttime_utc", start);
            Json.put(session, "endtime_utc", utc(now + session.getLong("ticketdurationinsecs") * 1000));
            Json.put(session, "qrcontent", "TKT|" + usageId + "|" + session.getString("ticketspurchase_ptticket_id") + "|" + start);
            // where the ride began, from the call's location (lat, lng)
            Json.put(session, "startlocation", r.get("lat") + "," + r.get("lng"));
        }
        return Json.status(200);
    }

    /** The parker's sessions, each started one with the whole seconds left until it ends (0 after). */
    static JSONArray sessions(Parker p) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < p.transit.length(); i++) {
            JSONObject session = p.transit.optJSONObject(i);
            if (session.has("endtime_utc")) {
                long end = parseUtc(session.optString("endtime_utc"));
                Json.put(session, "timetologoffinsecs", Math.max(0, (end - now) / 1000));
            }
        }
        return p.transit;
    }

    /**
     * For tests: the parker's started tickets began that many seconds earlier (their time runs
     * out without the test waiting). Runs on the server's own copy of this class.
     */
    public static void passTime(String parkerId, String seconds) throws Exception {
        Class<?> home = Class.forName(TicketFunctions.class.getName(), true, ClassLoader.getSystemClassLoader());
        if (home != TicketFunctions.class) {
            home.getMethod("passTime", String.class, String.class).invoke(null, parkerId, seconds);
            return;
        }
        synchronized (Store.class) {
            JSONArray transit = Store.parker(parkerId).transit;
            for (int i = 0; i < transit.length(); i++) {
                JSONObject session = transit.getJSONObject(i);
                for (String key : new String[] {"starttime_utc", "endtime_utc"}) {
                    if (session.has(key)) {
                        Json.put(session, key, utc(parseUtc(session.getString(key)) - Long.parseLong(seconds) * 1000));
                    }
                }
            }
        }
    }

    private static JSONObject session(Parker p, String ptTicketId) {
        for (int i = 0; i < p.transit.length(); i++) {
            JSONObject session = p.transit.optJSONObject(i);
            if (session.optString("ticketspurchase_ptticket_id").equals(ptTicketId)) return session;
        }
        return null;
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String utc(long millis) {
        return utcFormat().format(new Date(millis));
    }

    private static long parseUtc(String text) {
        try {
            return utcFormat().parse(text).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
