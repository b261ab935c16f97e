/*
 * Encrypts and decrypts strings with AES in CBC mode, taking the key and IV as Base64 text;
 * encrypt returns Base64 ciphertext and decrypt returns the recovered text. Both public methods
 * build a fresh Cipher on each call and get the key from getAESKey. Any failure is caught and
 * printed, and the method then returns null, so callers must check for null rather than catch
 * exceptions.
 */
package com.branevia.mobile.crypto;

import android.util.Base64;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AES {

    static {
        // ZeroBytePadding comes from this provider, so it must be there before the first getInstance.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static String encrypt(String keyString, String ivector, String stringToEncrypt)
    {
        String ret = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
            SecretKey key = getAESKey(keyString);
            // Only the first block-size bytes of the decoded IV are used, which is 16 for AES. A
            // decoded IV shorter than that makes the IvParameterSpec constructor throw, so the
            // method returns null.
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(ivector.getBytes(), Base64.DEFAULT), 0, cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(stringToEncrypt.getBytes());
            // NO_WRAP gives one line with no breaks, and decrypt's DEFAULT decode reads that back.
            ret = new String(Base64.encode(encrypted, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String decrypt(String keyString, String ivector, String stringToDecrypt ){
        String ret = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
            SecretKey key = getAESKey(keyString);
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(ivector.getBytes(), Base64.DEFAULT), 0, cipher.getBlockSize());
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            byte[] encrypted = Base64.decode(stringToDecrypt, Base64.DEFAULT);

            ret = new String(cipher.doFinal(encrypted));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static SecretKey getAESKey( String key ) {
        byte[] keyBytes = Base64.decode(key.getBytes(), Base64.DEFAULT);
        // The decoded length picks the AES variant: 16, 24 or 32 bytes. Any other length fails at
        // cipher.init, and an empty array fails here; either way the caller gets null.
        return new SecretKeySpec(keyBytes, "AES");
    }
}
