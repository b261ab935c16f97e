package com.branevia.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One account ("parker") as the server keeps it. Other areas keep their per-parker data here too:
 * cards (PaymentCard objects: cardid, expmonth, expyear, tail, cardtype, name), zonecash
 * (stored-value accounts) and transit (the parker's transit sessions); getParkerStatus sends them.
 */
public class Parker {

    public final String parkerId;
    public String phoneId = "";
    public String prefix = "";
    /** digits only, "" for a parker who signed up by email */
    public String phoneNumber = "";
    public String email = "";
    public String pin;
    /** the phone / e-mail the parker proved with a code; the profile can't change these */
    public boolean phoneVerified;
    public boolean emailVerified;
    /** the install (app_uuid) the parker is bound to; verifyPin from another one is refused */
    public String appUuid;
    /** how many more times the parker may move to another install */
    public int changesAllowed = 3;

    public String firstName = "";
    public String lastName = "";
    public String address = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public String country = "";

    public boolean sendReminder = true;
    public boolean sendText;
    public boolean enableReceipt = true;
    public String pushToken;

    /** issued by checkForPinResetBypass, cleared by acceptedPinResetBypass */
    public String bypassId;
    /**
     * a PIN reset the parker earned: a bypass (no card on file), or, after beginResetPinProcess,
     * the card on file entered again (or any card when none was on file) - the cards area sets it
     */
    public boolean pinResetAllowed;

    public final JSONArray cards = new JSONArray();
    public final JSONArray zonecash = new JSONArray();
    public final JSONArray transit = new JSONArray();

    Parker(String parkerId) {
        this.parkerId = parkerId;
    }

    /** {"card": [...], "zonecash": [...]}, as getParkerStatus and the payment functions send it */
    public JSONObject paymentMethods() {
        return Json.obj("card", cards, "zonecash", zonecash);
    }

    public boolean hasEmail() {
        return email != null && email.length() > 3;
    }
}
