package com.branevia.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer helpers: {"status": 200, "data": ...} and errors {"status": s, "errorcode": e}.
 */
public final class Json {

    private Json() {}

    public static JSONObject ok(Object data) {
        return put(status(200), "data", data);
    }

    public static JSONObject status(int status) {
        return obj("status", status);
    }

    public static JSONObject error(int status, int errorcode) {
        return obj("status", status, "errorcode", errorcode);
    }

    public static JSONObject error(int status, int errorcode, Object data) {
        return put(error(status, errorcode), "data", data);
    }

    /**
     * obj("a", 1, "b", "x") gives {"a":1,"b":"x"}; null values are left out.
     */
    public static JSONObject obj(Object... namesAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            put(o, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return o;
    }

    /**
     * o.putOpt without the checked exception; returns o.
     */
    public static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.putOpt(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
