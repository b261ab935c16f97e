package com.branevia.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bug and crash reports: the app's multipart uploads (R.string.bug_report_url,
 * R.string.crash_report_url) and BuddyBuild's crash form, kept as they arrive for tests to read.
 */
public class LoggerFunctions {

    /** One map per upload: "path", then each field's text, or a file's bytes under its field name. */
    private static final List<Map<String, Object>> received = new ArrayList<>();

    static void register() {
        StubServer.context("/logger/ppLogger.php", LoggerFunctions::receive);
        StubServer.context("/logger/logger.php", LoggerFunctions::receive);
        StubServer.context("/api/feedback/crashreportAndroid", LoggerFunctions::receive);
        Store.onReset(received::clear);
    }

    /** What has arrived since the last reset, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> received() {
        try {
            Class<?> home = Class.forName(LoggerFunctions.class.getName(), true, ClassLoader.getSystemClassLoader());
            if (home != LoggerFunctions.class) return (List<Map<String, Object>>) home.getMethod("received").invoke(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // this copy is the server's own
        }
        synchronized (Store.class) {
            return new ArrayList<>(received);
        }
    }

    private static void receive(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        Map<String, Object> upload = new LinkedHashMap<>();
        upload.put("path", path);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), upload);
        } else {
            Map<String, String> form = new LinkedHashMap<>();
            StubServer.parseForm(new String(body, StandardCharsets.UTF_8), form);
            upload.putAll(form);
        }
        synchronized (Store.class) {
            received.add(upload);
        }
        StubServer.log(path + ": report with " + upload.keySet());
        StubServer.send(exchange, 200, "text/plain", "OK");
    }

    /** Adds each part: text as a String, a part with a filename as its bytes. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, Object> upload) {
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = text.substring(headersStart, headersEnd);
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
                upload.put(name.group(1), headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }
}
