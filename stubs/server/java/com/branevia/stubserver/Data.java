package com.branevia.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The operator's data files (stubs/server/data, on the class path as stubdata/...). Each read
 * parses the file afresh, so a caller may change what it gets.
 */
public final class Data {

    private Data() {}

    /** The file's text, or null when there is no such file. */
    public static String text(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSONObject or JSONArray, or null when there is no such file. */
    public static Object json(String name) {
        String text = text(name);
        if (text == null) return null;
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            throw new IllegalStateException(name + ": " + e.getMessage());
        }
    }

    public static JSONObject operatorSettings() {
        return (JSONObject) json("operatorsettings.json");
    }
}
