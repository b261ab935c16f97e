/*
 * Getters only, so an instance stays as parsed. The same @SerializedName names serve reading and
 * writing, so parsing the toString text gives the fields back, nested offer and card included.
 */
package com.branevia.mobile.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A stored-value account of the parker as parsed by Gson: the offer it was bought under, the card
 * that funds it (null when none), the balance and the auto-refill setting, money in whole cents.
 * maxBuyable is how many accounts of this offer one parker may hold; 0 means no limit.
 */
public class ZoneCashAccount {

    @SerializedName("zonecash_id")
    private String zonecashId;

    @SerializedName("offer")
    private ZoneCashOffer offer;

    @SerializedName("offercard")
    private PaymentCard offerCard;

    @SerializedName("balanceincents")
    private int balanceInCents;

    @SerializedName("autorefill")
    private boolean autoRefill;

    @SerializedName("refillamtincents")
    private int refillAmtInCents;

    @SerializedName("max_buyable")
    private int maxBuyable;

    /**
     * The account as JSON with the server's key names, so screens can pass it on and parse it
     * back.
     */
    @Override
    public String toString()
    {
        // A default Gson per call leaves null fields, such as a missing offerCard, out of the
        // text; parsing the text back sets them to null again.
        Gson gson = new Gson();
        return gson.toJson(this, ZoneCashAccount.class);
    }

    public String getZonecashId() {
        return zonecashId;
    }

    public ZoneCashOffer getOffer() {
        return offer;
    }

    public PaymentCard getOfferCard() {
        return offerCard;
    }

    public int getBalanceInCents() {
        return balanceInCents;
    }

    public boolean isAutoRefill() {
        return autoRefill;
    }

    public int getRefillAmtInCents() {
        return refillAmtInCents;
    }

    public int getMaxBuyable() {
        return maxBuyable;
    }
}
