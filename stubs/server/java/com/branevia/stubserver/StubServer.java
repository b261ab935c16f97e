package com.branevia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the operator's server, kept in memory, on http://localhost:18089.
 *
 * <p>POST (or GET) /api/NAME with a form (application/x-www-form-urlencoded) runs the function
 * registered under NAME (NAME may hold a path, e.g. "transit/getfares") and answers its JSON
 * with HTTP 200. An unknown NAME answers HTTP 404 with plain text, which the app sees as no answer.
 * GET /pages/NAME serves stubdata/pages/NAME.html (the operator's terms, faq, privacy pages).
 *
 * <p>Registry: each area is one class with a static {@code register()} that calls
 * {@link #function(String, Function)} once per server function, e.g.
 * {@code StubServer.function("verifyPin", AccountFunctions::verifyPin);}, and, for other paths
 * than /api/, {@link #context(String, HttpHandler)}. The area is switched on by one line in
 * {@link #registerAreas()}. State lives in {@link Store} (parkers, sessions) or in the area's own
 * static fields, cleared by a {@code Store.onReset(...)} the area registers. Functions build
 * answers with {@link Json}, read operator data with {@link Data}, and find the caller with
 * {@link Request#parker()}.
 *
 * <p>Tests: {@link #start()} (idempotent per JVM), {@link #reset()} (forget all state),
 * {@link #stop()}, {@link #lastMessage(String)} (the code "sent" to a phone or address),
 * {@link #down(String)} (one function unreachable until the next reset). Alone:
 * {@code main}, see stubs/server/README.md.
 */
public class StubServer {

    public static final int PORT = 18089;

    /** The areas: one line each. */
    private static void registerAreas() {
        AccountFunctions.register();
        RouteFunctions.register();
        AccountScreensFunctions.register();
        LoggerFunctions.register();
        TicketFunctions.register();
        ZoneCashFunctions.register();
        PurchaseFunctions.register();
    }

    private static final Map<String, Function> functions = new TreeMap<>();
    private static final Map<String, HttpHandler> contexts = new HashMap<>();
    private static HttpServer server;
    private static final Set<String> down = ConcurrentHashMap.newKeySet();

    public static void function(String name, Function function) {
        functions.put(name, function);
    }

    public static void context(String path, HttpHandler handler) {
        contexts.put(path, handler);
    }

    /** The answer to a call whose session key is missing or stale. */
    public static JSONObject sessionExpired() {
        return Json.error(401, 401);
    }

    public static void log(String message) {
        System.out.println("[stubserver] " + message);
    }

    public static void main(String[] args) {
        start();
        log("listening on http://localhost:" + PORT + "/api/ with " + functions.keySet());
    }

    // Tests run inside Robolectric's class loaders; the one server of the JVM lives in the
    // system class loader's copy of this class, and the calls below are passed on to it.

    public static synchronized void start() {
        if (!home()) {
            onHome("start");
            return;
        }
        if (server != null) return;
        try {
            if (functions.isEmpty()) registerAreas();
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 50);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/api/", StubServer::callFunction);
            server.createContext("/pages/", StubServer::page);
            for (Map.Entry<String, HttpHandler> c : contexts.entrySet()) {
                server.createContext(c.getKey(), c.getValue());
            }
            server.start();
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("stub server: port " + PORT + ": " + e.getMessage(), e);
        }
    }

    public static synchronized void stop() {
        if (!home()) {
            onHome("stop");
            return;
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets every parker, session, code and area state. */
    public static void reset() {
        if (!home()) {
            onHome("reset");
            return;
        }
        synchronized (Store.class) {
            Store.reset();
        }
        down.clear();
    }

    /** Until the next reset the function NAME answers as an unknown one: the app gets no answer. */
    public static void down(String name) {
        if (!home()) {
            onHome("down", name);
            return;
        }
        down.add(name);
    }

    /** The last message "sent" to a phone number (digits) or an e-mail address, or null. */
    public static String lastMessage(String phoneOrEmail) {
        if (!home()) return (String) onHome("lastMessage", phoneOrEmail);
        synchronized (Store.class) {
            return Store.lastMessage(phoneOrEmail.contains("@") ? Store.emailContact(phoneOrEmail)
                    : Store.phoneContact(phoneOrEmail.replaceAll("[^0-9]", "")));
        }
    }

    private static final Class<?> HOME = homeClass();

    private static Class<?> homeClass() {
        try {
            return Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return StubServer.class;
        }
    }

    private static boolean home() {
        return HOME == StubServer.class;
    }

    private static Object onHome(String name, String... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method m = HOME.getMethod(name, types);
            return m.invoke(null, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    // HTTP

    private static void callFunction(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);

        Function function = down.contains(name) ? null : functions.get(name);
        if (function == null) {
            log(name + ": no such function");
            send(exchange, 404, "text/plain", "no such function: " + name);
            return;
        }
        JSONObject answer;
        try {
            synchronized (Store.class) {
                answer = function.call(new Request(name, params));
            }
        } catch (Refused refused) {
            answer = refused.answer;
        } catch (Exception e) {
            log(name + ": " + e);
            e.printStackTrace();
            send(exchange, 500, "text/plain", "internal error: " + e);
            return;
        }
        log(name + " -> " + answer.opt("status") + (answer.has("errorcode") ? "/" + answer.opt("errorcode") : ""));
        send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private static void page(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pages/".length());
        String html = name.matches("[a-z_-]+") ? Data.text("pages/" + name + ".html") : null;
        if (html == null) {
            send(exchange, 404, "text/plain", "no such page: " + name);
        } else {
            send(exchange, 200, "text/html; charset=utf-8", html);
        }
    }

    /** Adds the fields of an application/x-www-form-urlencoded text (or query string) to params. */
    static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
