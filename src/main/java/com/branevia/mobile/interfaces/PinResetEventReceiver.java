/*
 * Single entry point for starting a PIN reset, flagged by whether the user is new.
 */
package com.branevia.mobile.interfaces;

/**
 * Starts the reset of a forgotten PIN.
 */
public interface PinResetEventReceiver {

    void initiatePinReset(boolean newUser);
}
