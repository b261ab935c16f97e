/*
 * put and getString both pass the key through toStoredKey, so a reader needs the same secret,
 * store name and encryptKeys flag as the writer, or it finds nothing. Writes use commit, which
 * blocks until the file is saved.
 */
package com.branevia.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.branevia.mobile.crypto.AES;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Android's SharedPreferences under the given store name, with every value (and every key, when
 * encryptKeys is set) encrypted by the project's AES with a key derived from the given secret.
 * Keys take a fixed IV so that the same key always maps to the same stored name; each value takes
 * a random IV stored in front of it.
 */
public class SecurePreferences {

    private static final String SEPARATOR = ":";

    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final String secretKey;
    private final String keyIv;

    public SecurePreferences(Context context, String preferenceName, String secret, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        byte[] hash = sha256(secret);
        // The AES key is the 32-byte SHA-256 of the secret, passed on as 44 Base64 characters.
        this.secretKey = Base64.encodeToString(hash, Base64.NO_WRAP);
        // Only 16 of the 32 hash bytes are kept, giving 24 Base64 characters; including the store
        // name gives each store its own key IV.
        this.keyIv = Base64.encodeToString(sha256(secret + preferenceName), 0, 16, Base64.NO_WRAP);
    }

    public void put(String key, String value) {
        if (value == null) {
            // A null value deletes the entry, so getString then returns its default.
            preferences.edit().remove(toStoredKey(key)).commit();
            return;
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        String ivText = Base64.encodeToString(iv, Base64.NO_WRAP);
        // Base64 text never contains ':', so the first colon always marks the end of the IV.
        preferences.edit().putString(toStoredKey(key), ivText + SEPARATOR + AES.encrypt(secretKey, ivText, value)).commit();
    }

    public String getString(String key, String defaultValue) {
        String stored = preferences.getString(toStoredKey(key), null);
        if (stored == null) {
            return defaultValue;
        }
        int split = stored.indexOf(SEPARATOR);
        String value = AES.decrypt(secretKey, stored.substring(0, split), stored.substring(split + 1));
        // A null from decrypt is answered like a missing entry.
        return value == null ? defaultValue : value;
    }

    public void clear() {
        preferences.edit().clear().commit();
    }

    private String toStoredKey(String key) {
        return encryptKeys ? AES.encrypt(secretKey, keyIv, key) : key;
    }

    private static byte[] sha256(String text) {
        try {
            // SHA-256 and UTF-8 are always present on Java platforms, so this only wraps the
            // checked exceptions.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
