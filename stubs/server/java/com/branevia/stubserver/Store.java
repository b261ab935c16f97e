package com.branevia.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's memory: parkers, session keys, verification keys, pending codes and the messages
 * "sent" to phones and e-mail addresses. A contact is "phone:<digits>" or "email:<lower case>".
 */
public final class Store {

    private Store() {}

    static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Parker> parkers = new LinkedHashMap<>();
    /** session key (ppsessiondata) -> parker id */
    private static final Map<String, String> sessions = new HashMap<>();
    /** verification key (ppverifiedparker) -> contact */
    private static final Map<String, String> verified = new HashMap<>();
    /** contact -> code waiting to be entered */
    private static final Map<String, String> codes = new HashMap<>();
    /** contact -> last message sent to it */
    private static final Map<String, String> outbox = new HashMap<>();
    private static final List<Runnable> resets = new ArrayList<>();
    private static int nextId = 1001;

    /** An area with state of its own registers here how to clear it. */
    public static void onReset(Runnable reset) {
        resets.add(reset);
    }

    static void reset() {
        parkers.clear();
        sessions.clear();
        verified.clear();
        codes.clear();
        outbox.clear();
        nextId = 1001;
        for (Runnable r : resets) r.run();
    }

    public static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A running number as text, shared by all areas for the ids they hand out. */
    public static String nextId() {
        return Integer.toString(nextId++);
    }

    public static String phoneContact(String digits) {
        return "phone:" + digits;
    }

    public static String emailContact(String email) {
        return "email:" + email.trim().toLowerCase();
    }

    // parkers

    public static Parker newParker() {
        Parker p = new Parker(nextId());
        parkers.put(p.parkerId, p);
        return p;
    }

    public static Parker parker(String parkerId) {
        return parkerId == null ? null : parkers.get(parkerId);
    }

    public static Parker parkerFor(String contact) {
        if (contact == null) return null;
        for (Parker p : parkers.values()) {
            if (contact.equals(phoneContact(p.phoneNumber)) || (p.hasEmail() && contact.equals(emailContact(p.email)))) {
                return p;
            }
        }
        return null;
    }

    // sessions: one per parker; a new sign-in makes the older key stale

    public static String newSession(Parker p) {
        Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().equals(p.parkerId)) it.remove();
        }
        String key = newKey();
        sessions.put(key, p.parkerId);
        return key;
    }

    public static Parker sessionParker(String sessionKey) {
        return sessionKey == null ? null : parker(sessions.get(sessionKey));
    }

    // verification: a code per contact, and the key that proves the contact afterwards

    static String newCode(String contact) {
        String code = String.format("%03d", RANDOM.nextInt(1000));
        codes.put(contact, code);
        return code;
    }

    /** The verification key when code is the one waiting for contact (used up), else null. */
    static String checkCode(String contact, String code) {
        if (code == null || !code.equals(codes.get(contact))) return null;
        codes.remove(contact);
        String key = newKey();
        verified.put(key, contact);
        return key;
    }

    public static String verifiedContact(String verificationKey) {
        return verificationKey == null ? null : verified.get(verificationKey);
    }

    static void send(String contact, String message) {
        outbox.put(contact, message);
        StubServer.log("message to " + contact + ": " + message);
    }

    static String lastMessage(String contact) {
        return outbox.get(contact);
    }
}
