/*
 * Static fields only: the values last as long as the process, every getter returns null until its
 * setter runs, and any caller may overwrite them. No setter clears the others, so choosing email
 * after a phone number leaves the number in place.
 */
package com.branevia.mobile.utils;

import com.branevia.mobile.api.API;

/**
 * What the sign-in flow has chosen so far, held in memory only: the verification method and the
 * phone number, prefix or email address it is sent to.
 */
public class Session {

    private static API.VerificationMethod verificationMethod;
    private static String email;
    private static String phoneNumber;
    private static String phonePrefix;

    public static API.VerificationMethod getVerificationMethod() {
        return verificationMethod;
    }

    public static void setVerificationMethod(API.VerificationMethod method) {
        verificationMethod = method;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String value) {
        email = value;
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static void setPhoneNumber(String value) {
        phoneNumber = value;
    }

    public static String getPhonePrefix() {
        return phonePrefix;
    }

    public static void setPhonePrefix(String value) {
        phonePrefix = value;
    }
}
