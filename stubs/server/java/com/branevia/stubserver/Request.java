package com.branevia.stubserver;

import java.util.Map;

/**
 * A call's form parameters (query string and form body together), with the checks that tie it to
 * a parker.
 */
public class Request {

    public final String function;
    public final Map<String, String> params;

    Request(String function, Map<String, String> params) {
        this.function = function;
        this.params = params;
    }

    /** The parameter, or null when missing (the app sends a missing key as the text "null"). */
    public String get(String name) {
        String value = params.get(name);
        return value == null || value.equals("null") ? null : value;
    }

    public String get(String name, String fallback) {
        String value = get(name);
        return value == null ? fallback : value;
    }

    /** "1" or "true" */
    public boolean flag(String name) {
        String value = get(name, "");
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public int number(String name, int fallback) {
        try {
            return Integer.parseInt(get(name, ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public String appUuid() {
        return get("app_uuid");
    }

    /** The parker signed in with this call's session key; a missing or stale key refuses the call. */
    public Parker parker() {
        Parker p = Store.sessionParker(get("ppsessiondata"));
        if (p == null) throw new Refused(StubServer.sessionExpired());
        return p;
    }

    /**
     * The parker of the session key, or before sign-in the parker whose phone or e-mail this call's
     * verification key (ppverifiedparker) proved; it must be the parker named by parkerid, if any.
     */
    public Parker parkerOrVerified() {
        Parker p = Store.sessionParker(get("ppsessiondata"));
        if (p == null) p = Store.parkerFor(Store.verifiedContact(get("ppverifiedparker")));
        String parkerId = get("parkerid");
        if (p == null || (parkerId != null && !parkerId.equals(p.parkerId))) {
            throw new Refused(StubServer.sessionExpired());
        }
        return p;
    }
}
