package com.branevia.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts and sign-in: verification codes, parkers and their PINs, sessions, the profile and
 * settings, and the operator data the account screens read (settings, strings, countries, states).
 */
public class AccountFunctions {

    /** The transit sessions getParkerStatus sends; the tickets area may replace it. */
    public static java.util.function.Function<Parker, JSONArray> transitSessions = p -> p.transit;

    static void register() {
        StubServer.function("startVerification", AccountFunctions::startVerification);
        StubServer.function("verifyCode", r -> verified(Store.phoneContact(digits(r.get("phonenumber"))), r.get("code")));
        StubServer.function("verifyCodeEmail", r -> verified(Store.emailContact(r.get("email", "")), r.get("code")));
        StubServer.function("saveParker", AccountFunctions::saveParker);
        StubServer.function("verifyPin", AccountFunctions::verifyPin);
        StubServer.function("registerforpush", AccountFunctions::registerForPush);
        StubServer.function("updateParkerPin", AccountFunctions::updateParkerPin);
        StubServer.function("checkForPinResetBypass", AccountFunctions::checkForPinResetBypass);
        StubServer.function("acceptedPinResetBypass", AccountFunctions::acceptedPinResetBypass);
        StubServer.function("beginResetPinProcess", AccountFunctions::beginResetPinProcess);
        StubServer.function("getPhoneNumberStatus", AccountFunctions::getPhoneNumberStatus);
        StubServer.function("getParkerStatus", r -> Json.ok(parkerStatus(r.parkerOrVerified())));
        StubServer.function("getAccountInfo", r -> Json.ok(accountInfo(r.parker())));
        StubServer.function("updateAccountInfo", AccountFunctions::updateAccountInfo);
        StubServer.function("updateOtherSettings", AccountFunctions::updateOtherSettings);
        StubServer.function("getServerStrings", AccountFunctions::getServerStrings);
        StubServer.function("getStates", AccountFunctions::getStates);
        StubServer.function("getcountries", r -> Json.ok(Data.json("countries.json")));
        StubServer.function("getoperatorsettings", r -> Json.ok(Data.operatorSettings()));
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    static boolean isEmail(String text) {
        return text != null && text.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // sign-in

    /** Makes a code for the phone (SMS or call) or e-mail address and "sends" it. */
    static JSONObject startVerification(Request r) {
        String method = r.get("method", "sms");
        String contact;
        if (method.equals("email")) {
            if (!isEmail(r.get("email"))) return Json.error(400, 400);
            contact = Store.emailContact(r.get("email"));
        } else {
            String phone = digits(r.get("phonenumber"));
            if (phone.length() < 7 || phone.length() > 15) return Json.error(400, 400);
            contact = Store.phoneContact(phone);
        }
        String code = Store.newCode(contact);
        Store.send(contact, (method.equals("call") ? "(call) " : "") + "Your verification code is " + code);
        return Json.ok(Json.obj("method", method));
    }

    /** The code entered for contact: a verification key, and the parker who has that contact. */
    static JSONObject verified(String contact, String code) {
        String key = Store.checkCode(contact, code);
        if (key == null) return Json.error(404, 404);
        Parker p = Store.parkerFor(contact);
        JSONObject data = Json.obj("ppverifiedparker", key, "haspin", p != null);
        if (p != null) {
            Json.put(data, "phoneid", p.phoneId);
            Json.put(data, "parkerid", p.parkerId);
            Json.put(data, "emailaddress", p.email);
        }
        return Json.ok(data);
    }

    /** Creates the parker for the contact the verification key proved, with its PIN. */
    static JSONObject saveParker(Request r) {
        String contact = Store.verifiedContact(r.get("ppverifiedparker"));
        if (contact == null) return Json.error(403, 403);
        if (Store.parkerFor(contact) != null) return Json.error(409, 409);
        String pin = r.get("pin");
        if (pin == null) return Json.error(400, 400);

        Parker p = Store.newParker();
        p.pin = pin;
        p.appUuid = r.appUuid();
        if (contact.startsWith("phone:")) {
            p.phoneNumber = contact.substring("phone:".length());
            p.prefix = r.get("prefix", "");
            p.phoneId = Store.nextId();
            p.phoneVerified = true;
        } else {
            p.email = contact.substring("email:".length());
            p.emailVerified = true;
        }
        return Json.ok(Json.obj("phoneid", p.phoneId, "parkerid", p.parkerId));
    }

    /**
     * Checks the PIN and opens a session. A parker is bound to the install (app_uuid) it signed
     * in from; from another one the answer is 460/856 with changes_allowed, and appswitch=1 moves
     * the parker while changes are left.
     */
    static JSONObject verifyPin(Request r) {
        Parker p = Store.parker(r.get("parkerid"));
        if (p == null) return Json.error(404, 404);
        if (!p.pin.equals(r.get("pin"))) return Json.error(401, 206);

        String app = r.appUuid();
        boolean appLock = Data.operatorSettings().optInt("transit_security_app_uuid_enabled", 1) == 1;
        if (appLock && p.appUuid != null && app != null && !p.appUuid.equals(app)) {
            if (!r.flag("appswitch") || p.changesAllowed <= 0) {
                return Json.error(460, 856, Json.obj("changes_allowed", p.changesAllowed));
            }
            p.changesAllowed--;
            StubServer.log("parker " + p.parkerId + " moved to install " + app + ", " + p.changesAllowed + " changes left");
        }
        if (app != null) p.appUuid = app;
        return Json.ok(Json.obj("ppsessiondata", Store.newSession(p), "parkerid", p.parkerId));
    }

    static JSONObject registerForPush(Request r) {
        Parker p = r.parker();
        String token = r.get("registrationid");
        if (token == null) return Json.error(400, 400);
        p.pushToken = token;
        return Json.status(200);
    }

    /** A signed-in parker changes the PIN; before sign-in only with a PIN reset earned. */
    static JSONObject updateParkerPin(Request r) {
        Parker p = Store.sessionParker(r.get("ppsessiondata"));
        if (p == null) {
            p = r.parkerOrVerified();
            if (!p.pinResetAllowed) return Json.error(403, 403);
        }
        String pin = r.get("pin");
        if (pin == null) return Json.error(400, 400);
        p.pin = pin;
        p.pinResetAllowed = false;
        return Json.ok(Json.obj("parkerid", p.parkerId));
    }

    /** Without a card on file the PIN may be reset straight away; with one, the card must be entered. */
    static JSONObject checkForPinResetBypass(Request r) {
        Parker p = r.parkerOrVerified();
        if (p.cards.length() > 0) return Json.error(404, 404);
        p.bypassId = Store.newKey();
        p.pinResetAllowed = true;
        return Json.ok(Json.obj("bypassid", p.bypassId));
    }

    static JSONObject acceptedPinResetBypass(Request r) {
        Parker p = r.parkerOrVerified();
        String bypassId = r.get("bypassid");
        if (bypassId == null || !bypassId.equals(p.bypassId)) return Json.error(404, 404);
        p.bypassId = null;
        return Json.status(200);
    }

    /** Starts a PIN reset by card: names the card on file to enter again, or allows any new card. */
    static JSONObject beginResetPinProcess(Request r) {
        Parker p = r.parkerOrVerified();
        p.pinResetAllowed = false;
        JSONObject card = p.cards.optJSONObject(0);
        if (card == null) return Json.ok(Json.obj("newCardOk", true));
        return Json.ok(Json.obj("cardid", card.optString("cardid"), "newCardOk", false,
                "cardDetails", Json.obj("tail", card.optString("tail"))));
    }

    static JSONObject getPhoneNumberStatus(Request r) {
        String phone = digits(r.get("phonenumber"));
        Parker p = Store.parkerFor(Store.phoneContact(phone));
        return Json.ok(Json.obj("phonenumber", phone, "registered", p != null));
    }

    // account

    static JSONObject parkerStatus(Parker p) {
        JSONObject settings = Data.operatorSettings();
        return Json.obj(
                "minversion", settings.optString("android_minversion", null),
                "hasemailaddress", p.hasEmail(),
                "sendreminder", p.sendReminder,
                "enablereceipt", p.enableReceipt,
                "hasprofileinfo", !p.firstName.isEmpty() && !p.lastName.isEmpty(),
                "firstname", p.firstName,
                "lastname", p.lastName,
                "emailaddress", p.email,
                "paypalapproved", false,
                "helpnumber", settings.optString("helpnumber", ""),
                "transit", transitSessions.apply(p),
                "paymentmethods", p.paymentMethods());
    }

    static JSONObject accountInfo(Parker p) {
        return Json.obj(
                "parkerid", p.parkerId,
                "firstname", p.firstName,
                "lastname", p.lastName,
                "phonenumber", p.phoneNumber,
                "emailaddress", p.email,
                "address", p.address,
                "address2", p.address2,
                "city", p.city,
                "stateabbreviation", p.state,
                "zipcode", p.zip,
                "country_abbreviation", p.country,
                // "1": the contact the parker signed in with, which the profile can't change
                "phonetype_id", p.phoneVerified ? "1" : "0",
                "emailtype_id", p.emailVerified ? "1" : "0",
                "sendreminder", p.sendReminder ? 1 : 0,
                "enablereceipt", p.enableReceipt ? 1 : 0);
    }

    /** Changes the profile keys the call carries; the signed-in contact stays. */
    static JSONObject updateAccountInfo(Request r) {
        Parker p = r.parker();
        String email = r.get("emailaddress");
        if (email != null && !p.emailVerified && !email.equalsIgnoreCase(p.email)) {
            if (!email.isEmpty() && !isEmail(email)) return Json.error(400, 706);
            Parker other = email.isEmpty() ? null : Store.parkerFor(Store.emailContact(email));
            if (other != null && other != p) return Json.error(409, 409);
            p.email = email.trim();
        }
        String phone = r.get("phonenumber");
        if (phone != null && !p.phoneVerified) p.phoneNumber = digits(phone);
        p.firstName = r.get("firstname", p.firstName);
        p.lastName = r.get("lastname", p.lastName);
        p.address = r.get("paddress", p.address);
        p.address2 = r.get("paddress2", p.address2);
        p.city = r.get("paddresscity", p.city);
        p.state = r.get("paddressstateabbreviation", p.state);
        p.country = r.get("paddresscountry", p.country);
        p.zip = r.get("paddresszip", p.zip);
        return Json.ok(accountInfo(p));
    }

    static JSONObject updateOtherSettings(Request r) {
        Parker p = r.parker();
        p.sendReminder = r.flag("sendreminder");
        p.sendText = r.flag("sendtext");
        p.enableReceipt = r.flag("enablereceipt");
        return Json.ok(Json.obj("sendreminder", p.sendReminder ? 1 : 0, "enablereceipt", p.enableReceipt ? 1 : 0));
    }

    // operator data

    /**
     * The strings of the caller's language (else the operator's first language); 204 when the app
     * has that version already.
     */
    static JSONObject getServerStrings(Request r) {
        JSONObject strings = (JSONObject) Data.json("strings_" + r.get("locale", "") + ".json");
        if (strings == null) {
            String first = Data.operatorSettings().optString("languagesenabled", "en_US").split(",")[0];
            strings = (JSONObject) Data.json("strings_" + first + ".json");
        }
        if (strings.optString("0_version").equals(r.get("version"))) return Json.status(204);
        return Json.ok(strings);
    }

    static JSONObject getStates(Request r) {
        JSONObject states = (JSONObject) Data.json("states.json");
        JSONArray list = states.optJSONArray(r.get("countryiso", "").toUpperCase());
        if (list == null) return Json.error(404, 404);
        return Json.ok(Json.obj("stateabbreviation", list));
    }
}
