/*
 * Callback pair a sign-in panel implements to react to entering and leaving the screen.
 */
package com.branevia.mobile.interfaces;

/**
 * A sign-in panel told when it slides in and out of view.
 */
public interface LoginEventReceiver {

    void viewDidEnter();

    void viewDidExit();
}
