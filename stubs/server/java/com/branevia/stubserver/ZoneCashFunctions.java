/*
 * Registers the wallet endpoints with StubServer and keeps each wallet's history only in memory,
 * keyed by zonecash_id and emptied on Store reset. No payment is made anywhere: a card "charge"
 * only checks that the card is among the parker's cards, then writes the amount into a history
 * line. Recharge always answers duplicate false.
 */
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
 * Wallets ("zonecash"): prepaid balances bought under one of the operator's offers
 * (zonecash_offers.json) and funded by one of the parker's cards. A wallet lives in
 * Parker.zonecash as the app reads it: {zonecash_id, offer, offercard, balanceincents, autorefill,
 * refillamtincents, max_buyable}; its history (newest first) is kept here. Charging a card is
 * recorded in the history line it pays for: chargedamtincents is what the card (or, for a debit,
 * the wallet) paid, creditedamtincents what the wallet received.
 */
public class ZoneCashFunctions {

    /** zonecash_id -> history lines {debited, chargedamtincents, creditedamtincents, newbalanceincents, transactiondate}, newest first */
    private static final Map<String, List<JSONObject>> histories = new HashMap<>();

    static void register() {
        StubServer.function("getZoneCashOffers", r -> Json.ok(Data.json("zonecash_offers.json")));
        StubServer.function("acceptZoneCashOffer", ZoneCashFunctions::acceptZoneCashOffer);
        StubServer.function("rechargeZoneCash", ZoneCashFunctions::rechargeZoneCash);
        StubServer.function("updateZoneCashSettings", ZoneCashFunctions::updateZoneCashSettings);
        StubServer.function("changeZoneCashFundingSource", ZoneCashFunctions::changeZoneCashFundingSource);
        StubServer.function("getZoneCashHistory", r -> Json.ok(new JSONArray(history(wallet(r.parker(), r.get("zonecashid"))))));
        Store.onReset(histories::clear);
    }

    /** Buys a wallet: the card pays the offer's price, the new wallet holds the offer's value. */
    static JSONObject acceptZoneCashOffer(Request r) {
        Parker p = r.parker();
        JSONObject offer = offer(r.get("offerid"));
        JSONObject card = card(p, r.get("cardid"));
        int maxBuyable = offer.optInt("max_buyable", 0);
        int held = 0;
        for (int i = 0; i < p.zonecash.length(); i++) {
            if (offer.optString("id").equals(p.zonecash.optJSONObject(i).optJSONObject("offer").optString("id"))) held++;
        }
        if (maxBuyable > 0 && held >= maxBuyable) return Json.error(409, 409);

        boolean forced = offer.optBoolean("forcedautorecharge");
        int refill = offer.optInt("offertype_id") == 2 ? offer.optInt("valueincents") : forced ? offer.optInt("minamountincents") : 0;
        JSONObject wallet = Json.obj("zonecash_id", Store.nextId(), "offer", offer, "offercard", card,
                "balanceincents", 0, "autorefill", forced, "refillamtincents", refill, "max_buyable", maxBuyable);
        p.zonecash.put(wallet);
        credit(wallet, offer.optInt("buyamountincents"), offer.optInt("valueincents"));
        return Json.ok(Json.obj("zoneCashId", wallet.optString("zonecash_id"), "paymentmethods", p.paymentMethods()));
    }

    /** Adds the amount to the wallet, charging its funding card the same amount. */
    static JSONObject rechargeZoneCash(Request r) {
        Parker p = r.parker();
        JSONObject wallet = wallet(p, r.get("zonecashid"));
        JSONObject offer = wallet.optJSONObject("offer");
        int amount = r.number("amountincents", 0);
        boolean outOfRange = offer.optInt("offertype_id") == 1
                && (amount < offer.optInt("minamountincents") || amount > offer.optInt("maxamountincents"));
        if (amount <= 0 || outOfRange) return Json.error(400, 400);
        card(p, wallet.optJSONObject("offercard") == null ? null : wallet.optJSONObject("offercard").optString("cardid"));
        credit(wallet, amount, amount);
        return Json.ok(Json.obj("duplicate", false, "paymentmethods", p.paymentMethods()));
    }

    /** Turns auto-recharge on ("1", with the amount) or off ("0"); a forced one stays on. */
    static JSONObject updateZoneCashSettings(Request r) {
        Parker p = r.parker();
        JSONObject wallet = wallet(p, r.get("zonecashid"));
        boolean on = r.flag("autorecharge");
        int amount = r.number("rechargeamountincents", 0);
        if ((on && amount <= 0) || (!on && wallet.optJSONObject("offer").optBoolean("forcedautorecharge"))) {
            return Json.error(400, 400);
        }
        Json.put(wallet, "autorefill", on);
        if (on) Json.put(wallet, "refillamtincents", amount);
        return Json.ok(Json.obj("paymentmethods", p.paymentMethods()));
    }

    /** Funds the wallet from another of the parker's cards. */
    static JSONObject changeZoneCashFundingSource(Request r) {
        Parker p = r.parker();
        JSONObject wallet = wallet(p, r.get("zonecashid"));
        Json.put(wallet, "offercard", card(p, r.get("cardid")));
        return Json.ok(Json.obj("paymentmethods", p.paymentMethods()));
    }

    /**
     * Pays cents from the parker's wallet (e.g. a ticket purchase, what = its description) and
     * returns the new balance; refuses (402/402) when the balance is short and (404/404) an unknown
     * wallet. A wallet with auto-recharge on is then topped up from its card when the balance falls
     * below the offer's threshold.
     */
    public static int debit(Parker parker, String zonecashId, int cents, String what) {
        JSONObject wallet = wallet(parker, zonecashId);
        int balance = wallet.optInt("balanceincents");
        if (cents > balance) throw new Refused(Json.error(402, 402));
        balance -= cents;
        Json.put(wallet, "balanceincents", balance);
        line(wallet, true, cents, 0);
        StubServer.log("wallet " + zonecashId + " paid " + cents + " for " + what + ", balance " + balance);
        JSONObject card = wallet.optJSONObject("offercard");
        int refill = wallet.optInt("refillamtincents");
        if (wallet.optBoolean("autorefill") && card != null && refill > 0
                && balance < wallet.optJSONObject("offer").optInt("rechargethresholdincents")
                && findCard(parker, card.optString("cardid")) != null) {
            balance = credit(wallet, refill, refill);
        }
        return balance;
    }

    // helpers

    private static int credit(JSONObject wallet, int charged, int credited) {
        int balance = wallet.optInt("balanceincents") + credited;
        Json.put(wallet, "balanceincents", balance);
        line(wallet, false, charged, credited);
        return balance;
    }

    private static void line(JSONObject wallet, boolean debited, int charged, int credited) {
        String date = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(new Date());
        history(wallet).add(0, Json.obj("debited", debited, "chargedamtincents", charged, "creditedamtincents", credited,
                "newbalanceincents", wallet.optInt("balanceincents"), "transactiondate", date));
    }

    private static List<JSONObject> history(JSONObject wallet) {
        return histories.computeIfAbsent(wallet.optString("zonecash_id"), id -> new ArrayList<>());
    }

    private static JSONObject offer(String offerId) {
        JSONArray offers = (JSONArray) Data.json("zonecash_offers.json");
        for (int i = 0; i < offers.length(); i++) {
            if (offers.optJSONObject(i).optString("id").equals(offerId)) return offers.optJSONObject(i);
        }
        throw new Refused(Json.error(404, 404));
    }

    private static JSONObject wallet(Parker p, String zonecashId) {
        for (int i = 0; i < p.zonecash.length(); i++) {
            if (p.zonecash.optJSONObject(i).optString("zonecash_id").equals(zonecashId)) return p.zonecash.optJSONObject(i);
        }
        throw new Refused(Json.error(404, 404));
    }

    private static JSONObject findCard(Parker p, String cardId) {
        for (int i = 0; i < p.cards.length(); i++) {
            if (p.cards.optJSONObject(i).optString("cardid").equals(cardId)) return p.cards.optJSONObject(i);
        }
        return null;
    }

    /** The parker's card to charge; any other card is not authorised (104). */
    private static JSONObject card(Parker p, String cardId) {
        JSONObject card = findCard(p, cardId);
        if (card == null) throw new Refused(Json.error(402, 104));
        return card;
    }
}
