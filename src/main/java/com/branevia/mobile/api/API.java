/*
 * Static gateway to the operator's server. Each public method packs its arguments into a string
 * map through params and flag, then hands the map and a session key to callApiFunction. That
 * method builds an APIRequest for the base URL plus the function name, runs it, and wraps the body
 * in a new APIResponse. Methods that take a map copy it first, so the caller's map is never
 * changed, while isNetworkConnected and getClient stand apart from this path.
 */
package com.branevia.mobile.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * The operator's server functions. Every method blocks (run it off the main thread), POSTs one
 * form to base URL (R.string.api_base_url) + function name and never returns null: status is
 * SUCCESS with the parsed JSON body, or FAILURE with a null body when there was no answer or it
 * was not JSON.
 */
public class API {

    /**
     * Each constant is sent as its lower-cased name; for example, SMS becomes "sms".
     */
    public enum VerificationMethod {SMS, CALL, EMAIL}

    /**
     * A single client for the whole process, so everything obtained through getClient shares its
     * connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Exposes the shared client instead of creating a new one for each call.
     */
    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Reads the active network from the application context. It returns false when the
     * ConnectivityManager is unavailable, when no network is active, or when the network is not
     * yet connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) TransitApplication.getCustomAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Runs the server function name (may hold a path, e.g. "transit/getfares") with params.
     */
    public static APIResponse callApiFunction(String name, HashMap<String, String> params, String sessionKey) {
        // The name is appended with no separator added, so the base string must end exactly where
        // the function path begins; for example, "getStates" yields the base followed directly by
        // "getStates".
        String baseUrl = TransitApplication.getCustomAppContext().getString(R.string.api_base_url);
        APIRequest request = new APIRequest(baseUrl + name, sessionKey);
        // Params must be added before execute runs the request.
        request.addParams(params);
        request.execute();

        // A fresh APIResponse is made for every call, so results are never shared between callers.
        APIResponse response = new APIResponse();
        String body = request.getResponse();
        if (body != null) {
            try {
                response.response = new JSONObject(body);
            } catch (JSONException e) {
                response.response = null;
            }
        }
        // SUCCESS means only that a JSON object arrived. The server's own "status" field is not
        // checked here, so callers such as SplashActivity still test it for 200.
        response.status = response.response != null ? APIResponse.RequestStatus.SUCCESS : APIResponse.RequestStatus.FAILURE;
        return response;
    }

    /**
     * Builds a map from alternating name and value arguments; for example, params("a", "1", "b",
     * "2") gives {a=1, b=2}.
     */
    private static HashMap<String, String> params(String... namesAndValues) {
        HashMap<String, String> params = new HashMap<>();
        // The i + 1 bound drops a trailing name that has no value, so params("a", "1", "b") gives
        // {a=1}. A repeated name keeps its last value, and null values are stored as null.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Booleans go to the server as "1" or "0".
     */
    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    // sign-in, PIN, push

    public static APIResponse startVerification(VerificationMethod method, String prefix, String phoneNumber, String sessionKey) {
        // Phone-only variant that passes a null email.
        return startVerification(method, prefix, phoneNumber, null, sessionKey);
    }

    public static APIResponse startVerification(VerificationMethod method, String prefix, String phoneNumber, String email, String sessionKey) {
        // email may be null here; params stores it as a null value, and APIRequest decides what is
        // sent for it.
        return callApiFunction("startVerification", params("method", method.name().toLowerCase(), "prefix", prefix,
                "phonenumber", phoneNumber, "email", email), sessionKey);
    }

    public static APIResponse verifyCode(String phoneNumber, String code, String sessionKey) {
        return callApiFunction("verifyCode", params("phonenumber", phoneNumber, "code", code), sessionKey);
    }

    public static APIResponse verifyCodeEmail(String email, String code, String sessionKey) {
        return callApiFunction("verifyCodeEmail", params("email", email, "code", code), sessionKey);
    }

    public static APIResponse getParkerStatus(HashMap<String, String> params, String sessionKey, String verificationKey) {
        HashMap<String, String> all = new HashMap<>(params);
        // Put after the copy is made, so it overrides any ppverifiedparker entry in the caller's
        // map without changing that map.
        all.put("ppverifiedparker", verificationKey);
        return callApiFunction("getParkerStatus", all, sessionKey);
    }

    public static APIResponse verifyPin(String parkerId, String pin, String sessionKey, String verificationKey, boolean appSwitch) {
        // Sends the verification key as "ppverifiedparker", the same way the other calls made
        // after verification do.
        return callApiFunction("verifyPin", params("parkerid", parkerId, "pin", pin, "ppverifiedparker", verificationKey,
                "appswitch", flag(appSwitch)), sessionKey);
    }

    public static APIResponse registerforpush(String parkerId, String registrationId, String sessionKey, String verificationKey) {
        return callApiFunction("registerforpush", params("parkerid", parkerId, "registrationid", registrationId,
                "ppverifiedparker", verificationKey), sessionKey);
    }

    public static APIResponse saveParker(String prefix, String phoneNumber, String email, String pin, boolean newParker,
                                         String sessionKey, String verificationKey) {
        return callApiFunction("saveParker", params("prefix", prefix, "phonenumber", phoneNumber, "email", email,
                "pin", pin, "newparker", flag(newParker), "ppverifiedparker", verificationKey), sessionKey);
    }

    public static APIResponse updateParkerPin(String parkerId, String pin, String sessionKey, String verificationKey) {
        return callApiFunction("updateParkerPin", params("parkerid", parkerId, "pin", pin, "ppverifiedparker", verificationKey), sessionKey);
    }

    public static APIResponse checkForPinResetBypass(String parkerId, String sessionKey) {
        return callApiFunction("checkForPinResetBypass", params("parkerid", parkerId), sessionKey);
    }

    public static APIResponse acceptedPinResetBypass(String parkerId, String bypassId, String sessionKey) {
        return callApiFunction("acceptedPinResetBypass", params("parkerid", parkerId, "bypassid", bypassId), sessionKey);
    }

    public static APIResponse getPhoneNumberStatus(String phoneNumber, String sessionKey) {
        return callApiFunction("getPhoneNumberStatus", params("phonenumber", phoneNumber), sessionKey);
    }

    public static APIResponse beginResetPinProcess(String parkerId, String sessionKey, String verificationKey) {
        return callApiFunction("beginResetPinProcess", params("parkerid", parkerId, "ppverifiedparker", verificationKey), sessionKey);
    }

    // account, profile, options, strings

    public static APIResponse getAccountInfo(String parkerId, String sessionKey) {
        return callApiFunction("getAccountInfo", params("parkerid", parkerId), sessionKey);
    }

    /**
     * The session key travels in the map under "sessionKey".
     */
    public static APIResponse updateAccountInfo(HashMap<String, String> params) {
        HashMap<String, String> all = new HashMap<>(params);
        // Removed from the copy so it is used as the session key and not sent as a form field. If
        // the map has no such entry, the call runs with a null key.
        String sessionKey = all.remove("sessionKey");
        return callApiFunction("updateAccountInfo", all, sessionKey);
    }

    public static APIResponse getStates(String countryIso, String sessionKey) {
        return callApiFunction("getStates", params("countryiso", countryIso), sessionKey);
    }

    public static APIResponse updateOtherSettings(String parkerId, boolean sendReminder, boolean sendText, boolean enableReceipt, String sessionKey) {
        // Each of the three booleans is sent as "1" or "0" under its own name.
        return callApiFunction("updateOtherSettings", params("parkerid", parkerId, "sendreminder", flag(sendReminder),
                "sendtext", flag(sendText), "enablereceipt", flag(enableReceipt)), sessionKey);
    }

    public static APIResponse getServerStrings(int operatorId, String version, String sessionKey) {
        // The operator id is sent as its decimal text; for example, 42 becomes "42".
        return callApiFunction("getServerStrings", params("operatorid", Integer.toString(operatorId), "version", version), sessionKey);
    }

    // history and receipts

    public static APIResponse getHistory(int from, int count, int until, String parkerId, String sessionKey, boolean transit) {
        // Each int is sent as its decimal text; for example, a count of 20 becomes "20".
        return callApiFunction("getHistory", params("from", Integer.toString(from), "count", Integer.toString(count),
                "until", Integer.toString(until), "parkerid", parkerId, "transit", flag(transit)), sessionKey);
    }

    public static APIResponse sendParkingReceipt(String entryId, String sessionKey) {
        return callApiFunction("sendParkingReceipt", params("entryid", entryId), sessionKey);
    }

    // payment cards

    public static APIResponse getPciTokens(String count, String sessionKey) {
        // count is already a string and passes through unchanged.
        return callApiFunction("getPciTokens", params("count", count), sessionKey);
    }

    public static APIResponse savePaymentCardToCardStore(String cardNumber, String token, String sessionKey) {
        return callApiFunction("savePaymentCardToCardStore", params("cardnumber", cardNumber, "token", token), sessionKey);
    }

    public static APIResponse savePaymentCard(String parkerId, String cardHash, String expMonth, String expYear, String cardType,
                                              String tail, String billingZip, String cvv, String nameOnCard, String address,
                                              String address2, String city, String state, boolean resetPin, boolean cardNotSaved,
                                              String name, String sessionKey, String verificationKey, boolean authorize) {
        // Each name must sit directly before its value, because dropping one element would shift
        // every later pair and send values under the wrong names. The four booleans go through
        // flag.
        return callApiFunction("savePaymentCard", params("parkerid", parkerId, "cardhash", cardHash, "expmonth", expMonth,
                "expyear", expYear, "cardtype", cardType, "tail", tail, "billingzip", billingZip, "cvv", cvv,
                "nameoncard", nameOnCard, "address", address, "address2", address2, "city", city, "state", state,
                "resetpin", flag(resetPin), "cardnotsaved", flag(cardNotSaved), "name", name,
                "ppverifiedparker", verificationKey, "authorize", flag(authorize)), sessionKey);
    }

    // stored value

    public static APIResponse getZoneCashOffers(int operatorId, String sessionKey) {
        return callApiFunction("getZoneCashOffers", params("operatorid", Integer.toString(operatorId)), sessionKey);
    }

    public static APIResponse acceptZoneCashOffer(String parkerId, String offerId, String sessionKey, String cardId) {
        // In this signature, cardId comes after the session key, unlike in most of the other
        // methods.
        return callApiFunction("acceptZoneCashOffer", params("parkerid", parkerId, "offerid", offerId, "cardid", cardId), sessionKey);
    }

    public static APIResponse getZoneCashHistory(String zoneCashId, String sessionKey) {
        return callApiFunction("getZoneCashHistory", params("zonecashid", zoneCashId), sessionKey);
    }

    public static APIResponse updateZoneCashSettings(String zoneCashId, String autoRecharge, String rechargeAmountInCents, String sessionKey) {
        return callApiFunction("updateZoneCashSettings", params("zonecashid", zoneCashId, "autorecharge", autoRecharge,
                "rechargeamountincents", rechargeAmountInCents), sessionKey);
    }

    public static APIResponse changeZoneCashFundingSource(String zoneCashId, String cardId, String billingTypeId, String sessionKey) {
        // This key is "billingtype_id", with an underscore, unlike the other parameter names.
        return callApiFunction("changeZoneCashFundingSource", params("zonecashid", zoneCashId, "cardid", cardId,
                "billingtype_id", billingTypeId), sessionKey);
    }

    public static APIResponse rechargeZoneCash(String parkerId, String offerId, int recurring, int amountInCents, String zoneCashId, String sessionKey) {
        // recurring and amountInCents are sent as decimal text; for example, 2500 cents is sent as
        // "2500".
        return callApiFunction("rechargeZoneCash", params("parkerid", parkerId, "offerid", offerId,
                "recurring", Integer.toString(recurring), "amountincents", Integer.toString(amountInCents),
                "zonecashid", zoneCashId), sessionKey);
    }

    // eligibility

    public static APIResponse getEligibilities(String parkerId, String operatorId, String sessionKey, boolean all) {
        // all is sent through flag, so true becomes "1".
        return callApiFunction("getEligibilities", params("parkerid", parkerId, "operatorid", operatorId, "all", flag(all)), sessionKey);
    }

    public static APIResponse getAssociates(String parkerId, String identifier, String verificationId, String sessionKey) {
        return callApiFunction("getAssociates", params("parkerid", parkerId, "identifier", identifier,
                "verificationid", verificationId), sessionKey);
    }

    public static APIResponse setDefaultDeal(String parkerId, String operatorId, String identifier, String sessionKey) {
        return callApiFunction("setDefaultDeal", params("parkerid", parkerId, "operatorid", operatorId, "identifier", identifier), sessionKey);
    }

    // geocoding (lat/lng are taken by the GPS params, hence latitude/longitude)

    public static APIResponse googleGeocode(String address, String sessionKey) {
        // Geocoding goes through the operator's server with the same session key, not straight
        // from the device.
        return callApiFunction("googleGeocode", params("address", address), sessionKey);
    }

    public static APIResponse googleReverseGeocode(String latitude, String longitude, String sessionKey) {
        // The coordinates are sent exactly as the caller formatted them; no rounding happens here.
        return callApiFunction("googleReverseGeocode", params("latitude", latitude, "longitude", longitude), sessionKey);
    }

    public static APIResponse googlePlacesDetail(String placeId, String sessionKey) {
        return callApiFunction("googlePlacesDetail", params("placeid", placeId), sessionKey);
    }
}
