package com.branevia.stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buying tickets: the operator's fares (fares.json), the cart's price (transit/calculatefees, with
 * the operator's validation codes, validation_codes.json) and the purchase
 * (transit/purchasetickets); and the parker's payment cards: PCI tokens, the card store (a card
 * hash and type from the number) and savePaymentCard. Billing is a plain stand-in: a card charge
 * is only recorded (charges), a wallet pays through ZoneCashFunctions.debit, a validation code may
 * pay all (billing type 3); the tickets are issued through TicketFunctions.issue.
 */
public class PurchaseFunctions {

    /** PCI tokens handed out and not used yet */
    private static final Set<String> tokens = new HashSet<>();
    /** card hash -> card number (digits), as the card store keeps it */
    private static final Map<String, String> cardStore = new HashMap<>();
    /** card id -> card hash, to know a card entered again */
    private static final Map<String, String> cardHashes = new HashMap<>();
    /** parker id -> charges {transactionid, billingtype_id, cardid or zonecashid, amountincents, numberoftickets} */
    public static final Map<String, List<JSONObject>> charges = new HashMap<>();

    static void register() {
        StubServer.function("transit/getfares", r -> Json.ok(Data.json("fares.json")));
        StubServer.function("transit/calculatefees", PurchaseFunctions::calculateFees);
        StubServer.function("transit/purchasetickets", PurchaseFunctions::purchaseTickets);
        StubServer.function("getPciTokens", PurchaseFunctions::getPciTokens);
        StubServer.function("savePaymentCardToCardStore", PurchaseFunctions::savePaymentCardToCardStore);
        StubServer.function("savePaymentCard", PurchaseFunctions::savePaymentCard);
        Store.onReset(() -> {
            tokens.clear();
            cardStore.clear();
            cardHashes.clear();
            charges.clear();
        });
    }

    // the cart

    /** The price of tickets [{"id", "number"}...] at the operator's rates, less a validation code's part. */
    static JSONObject calculateFees(Request r) throws Exception {
        r.parker();
        Quote q = quote(new JSONArray(r.get("tickets", "[]")), r.get("validationcode"));
        if (q == null) return Json.error(404, 404);
        JSONArray summary = new JSONArray().put(line(q.count + " ticket(s)", dollars(q.total)));
        if (q.code != null) summary.put(line("Validation " + q.code, "-" + dollars(q.discount)));
        summary.put(line("Total", dollars(q.total - q.discount)));
        return Json.ok(Json.obj("billedtickets", q.billed.toString(), "validationapplied", q.code != null,
                "validationcode", q.code, "totalfeeincents", q.total, "remainingamountincents", q.total - q.discount,
                "feesummary", summary));
    }

    /**
     * Buys the billed tickets at today's price: billing type 1 charges the card cardid (recorded
     * only), 2 pays from the wallet zonecashid, 3 needs a validation code that pays all. Each ticket
     * becomes an inactive session carrying the route (route_json); usenow=1 starts them at once.
     */
    static JSONObject purchaseTickets(Request r) throws Exception {
        Parker p = r.parker();
        Quote q = quote(new JSONArray(r.get("billedtickets", "[]")), r.get("validationcode"));
        if (q == null || q.count == 0) return Json.error(404, 404);
        int amount = q.total - q.discount;
        String transactionId = Store.nextId();
        String billingType = r.get("billingtype_id", "");
        JSONObject charge = Json.obj("transactionid", transactionId, "billingtype_id", billingType,
                "amountincents", amount, "numberoftickets", q.count);
        String cardTail = null;
        switch (billingType) {
            case "1":
                JSONObject card = card(p, r.get("cardid"));
                if (card == null) return Json.error(402, 104);
                cardTail = card.optString("tail");
                Json.put(charge, "cardid", card.optString("cardid"));
                break;
            case "2":
                ZoneCashFunctions.debit(p, r.get("zonecashid"), amount, "tickets, order " + transactionId);
                Json.put(charge, "zonecashid", r.get("zonecashid"));
                break;
            case "3":
                if (amount > 0) return Json.error(402, 402);
                break;
            default:
                return Json.error(400, 400);
        }

        JSONArray bought = new JSONArray();
        StringBuilder fareNames = new StringBuilder();
        for (int i = 0; i < q.billed.length(); i++) {
            JSONObject entry = q.billed.getJSONObject(i);
            JSONObject[] found = find(entry.getString("id"));
            JSONObject ticket = new JSONObject(found[1].toString());
            Json.put(ticket, "route_json", r.get("route_json"));
            for (int n = 0; n < entry.getInt("number"); n++) {
                JSONObject session = TicketFunctions.issue(p, transactionId, found[0], ticket);
                bought.put(Json.obj("ticketspurchase_id", transactionId, "fare_id", session.getString("fare_id"),
                        "ticketspurchase_ptticket_id", session.getString("ticketspurchase_ptticket_id")));
            }
            fareNames.append(i > 0 ? ", " : "").append(found[0].optString("name"));
        }
        if (r.flag("usenow")) {
            Map<String, String> start = new HashMap<>(r.params);
            start.put("jsonParams", Json.obj("tickets", bought).toString());
            TicketFunctions.startDelayedRiding(new Request("startdelayedriding", start));
        }
        charges.computeIfAbsent(p.parkerId, k -> new ArrayList<>()).add(charge);
        AccountScreensFunctions.record(p, Json.obj("zonename", fareNames.toString(), "farename", fareNames.toString(), "cardtail", cardTail,
                "ticket_fee_in_cents", amount, "historydetailitems", new JSONArray()
                        .put(line("Order", transactionId)).put(line("Tickets", Integer.toString(q.count)))));
        StubServer.log("order " + transactionId + ": " + q.count + " ticket(s), " + amount + " cents, billing type " + billingType);
        return Json.ok(Json.obj("transactionid", transactionId, "numberoftickets", q.count,
                "totalfeeincents", amount, "paymentmethods", p.paymentMethods()));
    }

    /** The priced tickets of a cart, or null when it names an unknown ticket or no positive number. */
    private static Quote quote(JSONArray entries, String code) throws Exception {
        Quote q = new Quote();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject[] found = find(entry.optString("id"));
            int number = entry.optInt("number");
            if (found == null || number <= 0) return null;
            int rate = found[1].getInt("rateincents");
            q.billed.put(Json.obj("id", entry.optString("id"), "fare_id", found[0].optString("id"),
                    "number", number, "rateincents", rate));
            q.count += number;
            q.total += number * rate;
        }
        JSONArray codes = (JSONArray) Data.json("validation_codes.json");
        for (int i = 0; code != null && i < codes.length(); i++) {
            JSONObject v = codes.getJSONObject(i);
            if (v.getString("code").equalsIgnoreCase(code.trim())) {
                q.code = v.getString("code");
                q.discount = q.total * v.getInt("percentoff") / 100;
            }
        }
        return q;
    }

    private static class Quote {
        final JSONArray billed = new JSONArray();
        int count;
        int total;
        int discount;
        String code;
    }

    /** {fare, ticket} of the operator's fare data for a ticket id, or null. */
    private static JSONObject[] find(String ticketId) throws Exception {
        JSONArray fares = (JSONArray) Data.json("fares.json");
        for (int i = 0; i < fares.length(); i++) {
            JSONArray tickets = fares.getJSONObject(i).getJSONArray("tickets");
            for (int j = 0; j < tickets.length(); j++) {
                if (tickets.getJSONObject(j).getString("id").equals(ticketId)) {
                    return new JSONObject[]{fares.getJSONObject(i), tickets.getJSONObject(j)};
                }
            }
        }
        return null;
    }

    private static JSONObject line(String label, String value) {
        return Json.obj("namelabel", label, "namevalue", value);
    }

    private static String dollars(int cents) {
        return String.format(Locale.US, "$%.2f", cents / 100.0);
    }

    // cards

    static JSONObject getPciTokens(Request r) {
        r.parkerOrVerified();
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.max(1, r.number("count", 1)); i++) {
            String token = Store.newKey();
            tokens.add(token);
            list.put(token);
        }
        return Json.ok(Json.obj("tokens", list));
    }

    /** Keeps the number under its hash, once per PCI token; 404 for a number that is no card. */
    static JSONObject savePaymentCardToCardStore(Request r) throws Exception {
        r.parkerOrVerified();
        if (!tokens.remove(r.get("token", ""))) return Json.error(403, 403);
        String number = AccountFunctions.digits(r.get("cardnumber"));
        String type = cardType(number);
        if (type == null || !luhn(number)) return Json.error(404, 404);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8));
        String hash = String.format("%064x", new BigInteger(1, digest));
        cardStore.put(hash, number);
        return Json.ok(Json.obj("cardhash", hash, "cardtype", type));
    }

    /**
     * Puts the stored card on the parker's file (the same card again is updated, not added): 103
     * for an unknown hash or an expired card, 104 for a type the operator does not accept. In a PIN
     * reset (resetpin=1) the card must be the one on file, or any card when none is; the reset is
     * then allowed.
     */
    static JSONObject savePaymentCard(Request r) throws Exception {
        Parker p = r.parkerOrVerified();
        String hash = r.get("cardhash", "");
        String number = cardStore.get(hash);
        Calendar now = Calendar.getInstance();
        int year = r.number("expyear", 0);
        int month = r.number("expmonth", 0);
        if (number == null || year < now.get(Calendar.YEAR)
                || (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1)) {
            return Json.error(400, 103);
        }
        String type = cardType(number);
        boolean accepted = false;
        for (String t : Data.operatorSettings().optString("acceptedcardtypes", "").split(",")) {
            accepted |= t.trim().equalsIgnoreCase(type);
        }
        if (!accepted) return Json.error(400, 104);

        JSONObject card = null;
        for (int i = 0; i < p.cards.length(); i++) {
            if (hash.equals(cardHashes.get(p.cards.getJSONObject(i).getString("cardid")))) card = p.cards.getJSONObject(i);
        }
        if (r.flag("resetpin")) {
            if (card == null && p.cards.length() > 0) return Json.error(400, 103);
            p.pinResetAllowed = true;
        }
        if (card == null) {
            card = Json.obj("cardid", Store.nextId());
            p.cards.put(card);
            cardHashes.put(card.getString("cardid"), hash);
        }
        Json.put(card, "expmonth", Integer.toString(month));
        Json.put(card, "expyear", Integer.toString(year));
        Json.put(card, "tail", number.substring(number.length() - 4));
        Json.put(card, "cardtype", type);
        Json.put(card, "name", r.get("name", ""));
        return Json.ok(Json.obj("cardid", card.getString("cardid"), "paymentmethods", p.paymentMethods()));
    }

    private static JSONObject card(Parker p, String cardId) throws Exception {
        for (int i = 0; i < p.cards.length(); i++) {
            if (p.cards.getJSONObject(i).getString("cardid").equals(cardId)) return p.cards.getJSONObject(i);
        }
        return null;
    }

    /** The type by the number's prefix, as the app names it, or null. */
    static String cardType(String number) {
        if (number.length() < 13 || number.length() > 19) return null;
        if (number.matches("4\\d+")) return "visa";
        if (number.matches("3[47]\\d+")) return "AmericanExpress";
        if (number.matches("5[1-5]\\d+")) return "mastercard";
        if (number.matches("(6011|622|64|65)\\d+")) return "discover";
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
