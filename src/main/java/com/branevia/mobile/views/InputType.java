/*
 * Plain constants; android.text.InputType shares the simple name, so imports must pick the one in
 * this package.
 */
package com.branevia.mobile.views;

/**
 * What the sign-in field holds: nothing usable yet, a phone number or an email address.
 */
public enum InputType {
    NONE,
    PHONE,
    EMAIL
}
