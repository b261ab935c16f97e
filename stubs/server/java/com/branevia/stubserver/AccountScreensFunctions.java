package com.branevia.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account screens: the parker's history (what was bought and used, newest first, as the app's
 * models/ParkerHistory reads it) and its receipts, and the eligibility (discount) programs: the
 * operator's catalogue (eligibility_programs.json, each with the partner's list of "associates",
 * the identifiers it accepts), the parker's enrolments and the one active ("default") among them.
 */
public class AccountScreensFunctions {

    /** parker id -> history records, newest first */
    private static final Map<String, List<JSONObject>> history = new HashMap<>();
    /** parker id -> enrolments (a program with the parker's identifier, date_claimed and default) */
    private static final Map<String, List<JSONObject>> enrolments = new HashMap<>();

    static void register() {
        StubServer.function("getHistory", AccountScreensFunctions::getHistory);
        StubServer.function("sendParkingReceipt", r -> sendReceipt(r, false));
        StubServer.function("sendridingreceipt", r -> sendReceipt(r, true));
        StubServer.function("getEligibilities", AccountScreensFunctions::getEligibilities);
        StubServer.function("getAssociates", AccountScreensFunctions::getAssociates);
        StubServer.function("setDefaultDeal", AccountScreensFunctions::setDefaultDeal);
        Store.onReset(() -> {
            history.clear();
            enrolments.clear();
        });
    }

    // history

    /**
     * Adds a record to the parker's history and returns it: the buying and ticket functions call
     * this for each purchase and ride. Keys as ParkerHistory reads them: zonename, farename,
     * zonenumber, cardtail, ticket_fee_in_cents, formatted_totalfeeincents, historydetailitems
     * [{namelabel, namevalue}], historysubitems [{name, items}], record_type ("transit" for
     * tickets and rides; anything else is receipted as parking). parkerentryid and
     * formatted_entrytime are filled in when missing.
     */
    public static JSONObject record(Parker p, JSONObject entry) {
        if (!entry.has("parkerentryid")) Json.put(entry, "parkerentryid", Store.nextId());
        if (!entry.has("record_type")) Json.put(entry, "record_type", "transit");
        if (!entry.has("formatted_entrytime")) {
            Json.put(entry, "formatted_entrytime", new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(new Date()));
        }
        if (!entry.has("formatted_totalfeeincents")) {
            Json.put(entry, "formatted_totalfeeincents", String.format(Locale.US, "$%.2f", entry.optInt("ticket_fee_in_cents") / 100.0));
        }
        if (!entry.has("historydetailitems")) Json.put(entry, "historydetailitems", new JSONArray());
        if (!entry.has("historysubitems")) Json.put(entry, "historysubitems", new JSONArray());
        history.computeIfAbsent(p.parkerId, k -> new ArrayList<>()).add(0, entry);
        return entry;
    }

    /** record() for tests (entry as JSON text): runs on the server's own copy of this class. */
    public static String record(String parkerId, String entry) throws Exception {
        Class<?> home = Class.forName(AccountScreensFunctions.class.getName(), true, ClassLoader.getSystemClassLoader());
        if (home != AccountScreensFunctions.class) {
            return (String) home.getMethod("record", String.class, String.class).invoke(null, parkerId, entry);
        }
        synchronized (Store.class) {
            return record(Store.parker(parkerId), new JSONObject(entry)).getString("parkerentryid");
        }
    }

    /**
     * A page: at most count records from index from (never past until); transit=1 gives every
     * record, else only those that are not transit. 404 when the page is empty.
     */
    static JSONObject getHistory(Request r) {
        Parker p = r.parker();
        boolean transit = r.flag("transit");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : history.getOrDefault(p.parkerId, new ArrayList<>())) {
            if (transit || !isTransit(e)) rows.add(e);
        }
        int from = Math.max(0, r.number("from", 0));
        int end = Math.min(rows.size(), Math.min(from + r.number("count", 10), r.number("until", Integer.MAX_VALUE)));
        if (from >= end) return Json.error(404, 404);
        return Json.ok(new JSONArray(rows.subList(from, end)));
    }

    static boolean isTransit(JSONObject entry) {
        return "transit".equals(entry.optString("record_type"));
    }

    /**
     * E-mails the receipt of one of the parker's records (a transit one for sendridingreceipt, any
     * other for sendParkingReceipt): {"status": 200, "email": ...}; 706 when the parker has no
     * valid e-mail address, 404 when there is no such record.
     */
    static JSONObject sendReceipt(Request r, boolean transit) throws Exception {
        Parker p = r.parker();
        String entryId = r.get("entryid");
        JSONObject entry = null;
        for (JSONObject e : history.getOrDefault(p.parkerId, new ArrayList<>())) {
            if (e.optString("parkerentryid").equals(entryId) && isTransit(e) == transit) entry = e;
        }
        if (entry == null) return Json.error(404, 404);
        if (!AccountFunctions.isEmail(p.email)) return Json.error(400, 706);

        StringBuilder receipt = new StringBuilder("Receipt " + entryId + ": " + entry.optString("formatted_entrytime")
                + " " + entry.optString(transit ? "farename" : "zonename") + " " + entry.optString("formatted_totalfeeincents"));
        JSONArray items = entry.optJSONArray("historydetailitems");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            receipt.append("; ").append(item.optString("namelabel")).append(": ").append(item.optString("namevalue"));
        }
        Store.send(Store.emailContact(p.email), receipt.toString());
        return Json.put(Json.status(200), "email", p.email);
    }

    // eligibility

    /** The operator's programs as the app sees them (without the partners' lists of associates). */
    static List<JSONObject> programs() throws Exception {
        JSONArray all = (JSONArray) Data.json("eligibility_programs.json");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject program = all.getJSONObject(i);
            program.remove("associates");
            list.add(program);
        }
        return list;
    }

    static List<JSONObject> enrolments(Parker p) {
        return enrolments.computeIfAbsent(p.parkerId, k -> new ArrayList<>());
    }

    /** all=1: the operator's catalogue; else the parker's enrolments. */
    static JSONObject getEligibilities(Request r) throws Exception {
        Parker p = r.parker();
        return Json.ok(new JSONArray(r.flag("all") ? programs() : enrolments(p)));
    }

    /**
     * Enrols the parker in the program verificationid when the partner lists the identifier among
     * its associates (404 otherwise; 409 when the parker is enrolled already or another parker
     * claimed the identifier). The new enrolment is not active.
     */
    static JSONObject getAssociates(Request r) throws Exception {
        Parker p = r.parker();
        String verificationId = r.get("verificationid", "");
        String identifier = r.get("identifier", "").trim();
        JSONArray all = (JSONArray) Data.json("eligibility_programs.json");
        JSONObject program = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("verification_id").equals(verificationId)) program = all.getJSONObject(i);
        }
        if (program == null) return Json.error(404, 404);
        String accepted = null;
        JSONArray associates = program.optJSONArray("associates");
        for (int i = 0; associates != null && i < associates.length(); i++) {
            if (associates.getString(i).equalsIgnoreCase(identifier)) accepted = associates.getString(i);
        }
        if (accepted == null) return Json.error(404, 404);
        for (JSONObject e : enrolments(p)) {
            if (e.optString("verification_id").equals(verificationId)) return Json.error(409, 409);
        }
        for (List<JSONObject> list : enrolments.values()) {
            for (JSONObject e : list) {
                if (e.optString("verification_id").equals(verificationId) && e.optString("identifier").equals(accepted)) {
                    return Json.error(409, 409);
                }
            }
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        program.remove("associates");
        Json.put(program, "identifier", accepted);
        Json.put(program, "date_claimed", today);
        Json.put(program, "default", "0");
        JSONArray discounts = program.optJSONArray("discount_details");
        for (int i = 0; discounts != null && i < discounts.length(); i++) {
            Json.put(discounts.getJSONObject(i), "identifier", accepted);
            Json.put(discounts.getJSONObject(i), "add_date", today);
        }
        enrolments(p).add(program);
        return Json.ok(program);
    }

    /** Makes the parker's enrolment with this identifier the active one (404 when there is none). */
    static JSONObject setDefaultDeal(Request r) {
        Parker p = r.parker();
        String identifier = r.get("identifier");
        JSONObject chosen = null;
        for (JSONObject e : enrolments(p)) {
            if (e.optString("identifier").equals(identifier)) chosen = e;
        }
        if (chosen == null) return Json.error(404, 404);
        for (JSONObject e : enrolments(p)) {
            Json.put(e, "default", e == chosen ? "1" : "0");
        }
        return Json.ok(chosen);
    }
}
