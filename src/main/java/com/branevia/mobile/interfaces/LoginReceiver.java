/*
 * Panels use it to move between steps through flowStep, look up sibling panels by name, reach the
 * login callback, and read or set the signup and logged-in flags shared across the flow.
 */
package com.branevia.mobile.interfaces;

import android.view.View;
import android.widget.RelativeLayout;

import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.views.FlowDirection;

/**
 * What the sign-in panels ask of the screen that hosts them (LoginFragment).
 */
public interface LoginReceiver {

    <T extends View> void flowStep(FlowDirection direction, T inView, T outView);

    RelativeLayout getViewForName(String name);

    AuthUtils.LoginCallback getLoginCallback();

    void setSignupFlow(boolean signup);

    boolean isSignupFlow();

    void setLoggedIn(boolean loggedIn);

    boolean isLoggedIn();
}
