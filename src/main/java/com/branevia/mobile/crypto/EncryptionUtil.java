/*
 * Builds an encrypted parameter payload by hybrid encryption. The message is Base64-encoded from
 * UTF-8, RC4-encrypted under a fresh 21-character random key, and that key is RSA-encrypted with
 * the embedded public key. encryptParams calls RandomString, RC4 and RSAEncrypt in that order and
 * puts the Base64 RSA block in front of the Base64 RC4 block. The only shared state is the
 * constant PEM string and the SecureRandom inside RandomString.
 */
package com.branevia.mobile.crypto;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.Cipher;

public class EncryptionUtil {

    /**
     * PEM text that getPublicKeyFromPemFormat parses again on every RSAEncrypt call. The BEGIN and
     * END marker lines must stay intact for that parser to find the body.
     */
    private static String publicKey ="-----BEGIN PUBLIC KEY-----\n" +
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQiHJvupfjET54ekme1jX8nMQo\n" +
            "62w4G6TiJAl8w/3i5XTKu3b8ogc87yH2tOfxiEtac9xgIQSo+h3mf5ueC+QNvvts\n" +
            "0l7IIJIj5ldpyKDufddS2lDbm6YsQOgcPaWfHLvEo5P7+uSLpJvkqg/lJVC8uSXX\n" +
            "0CC0MjwWKiteQa7cSwIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    public static String encryptParams(String message) {
        return encryptParams(message, false);
    }

    // Encrypts the parameters
    public static String encryptParams
            (String msg, boolean showTimings)
    {
        Long t1 = new Date().getTime();
        String message = "";

        try {
            // If the encoding fails, message stays empty, and an empty string is still encrypted
            // and returned.
            message = Base64.encodeToString( msg.getBytes("UTF-8") , Base64.DEFAULT );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // First - Get key random string for RC4 encryption
        String key = RandomString.getRandomString(21);

        // Second - RC4 encrypt message
        String rc4 = RC4(key,message);

        // Third - RSA encrypt the key
        String rsa = RSAEncrypt( key );

        // Append RSA to RC4
        rsa = rsa + rc4;

        // Return encrypted msg.
        Long t2 = new Date().getTime();
        Long t = t2 - t1 ;
        // With showTimings, the elapsed milliseconds are put in front of the payload, for example
        // "12 ms - " followed by the ciphertext.
        if( showTimings )
            rsa = t + " ms - " + rsa;

        // The RSA part is NO_WRAP Base64 on one line, while the RC4 part uses DEFAULT Base64 and
        // so ends with a newline.
        return rsa;
    }

    public static String RSAEncrypt( String key){
        String ret = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey pubKey = getPublicKeyFromPemFormat(publicKey);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // The key is alphanumeric ASCII, so getBytes yields exactly 21 bytes under any common
            // default charset.
            ret = Base64.encodeToString(cipher.doFinal(key.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    private static String RC4(String key, String payload) {
        String res = "";
        int[] s = new int[256];
        int i = 0,
                j = 0,
                x,
                y;
        for (i = 0; i < 256; i ++) {
            s[i] = i;
        }

        for (i = 0; i < 256; i ++) {
            // Key scheduling cycles through the key characters. With a 21-character key, i = 21
            // uses key character 0 again.
            j = ((s[i] + j + (int)key.charAt(i % key.length())) % 256);
            x = s[i];
            s[i] = s[j];
            s[j] = x;
        }

        i = j = 0;
        for (y = 0; y < payload.length(); y ++) {
            i = (i + 1) % 256;
            j = (s[i] + j) % 256;
            x = s[i];
            s[i] = s[j];
            s[j] = x;
            // The payload is Base64 text, so each char is 0 to 127. XOR with a keystream value
            // from 0 to 255 gives a char from 0 to 255, one output char per input char.
            char c = (char) ((int) payload.charAt(y) ^ s[(s[i] + s[j]) % 256]);
            res += Character.toString(c);
        }
        // Under a UTF-8 default charset, chars above 127 become two bytes. A receiver must
        // therefore undo this step with the same charset before reversing the XOR.
        return Base64.encodeToString(res.getBytes(), Base64.DEFAULT);
    }

    /* reads public key from PEM string */
    private static PublicKey getPublicKeyFromPemFormat(String PEMString)
            throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException {

        BufferedReader pemReader;

        pemReader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(PEMString.getBytes("UTF-8"))));

        String line;
        StringBuffer content = new StringBuffer();
        // Collects the trimmed lines between the BEGIN and END markers. If either marker is
        // missing, line ends up null and the IOException below is thrown.
        while ((line = pemReader.readLine()) != null) {
            if (line.indexOf("-----BEGIN PUBLIC KEY-----") != -1) {
                while ((line = pemReader.readLine()) != null) {
                    if (line.indexOf("-----END PUBLIC KEY") != -1) {
                        break;
                    }
                    content.append(line.trim());
                }
                break;
            }
        }
        if(line == null)
            throw new IOException("PUBLIC KEY not found");

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        // The joined body is Base64 of an X.509 SubjectPublicKeyInfo structure, the form that
        // X509EncodedKeySpec expects.
        return keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(content.toString(), Base64.DEFAULT)));
    }


    // Random String Generator to get the RC4 key
    public static class RandomString
    {
        private static final String symbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private static final SecureRandom random = new SecureRandom();

        // Returns alphanumeric string of specified length
        public static String getRandomString(int length) {
            String generatedString = "";

            // Each character is drawn uniformly from the 62 symbols, so 21 characters give 62^21
            // possible keys.
            for (int i = 0; i < length; ++i)
                generatedString+= symbols.charAt(random.nextInt(symbols.length()));

            return generatedString;
        }
    }

}
