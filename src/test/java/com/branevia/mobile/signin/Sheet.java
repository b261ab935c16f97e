/*
 * Wraps the login fragment that the landing page's login button adds, and gives tests chained
 * taps, typing and waits by view id. Every lookup goes through the fragment's own view. on treats
 * a panel as current only when it alone among PANELS is visible. The helpers build on each other
 * and end with on, so the next step starts on a known panel. open must come first, since it starts
 * the server and the launch before the activity is built.
 */
package com.branevia.mobile.signin;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The login sheet as the landing page's login button opens it, and taps and typing on it. */
final class Sheet {

    /**
     * The five panels the sheet switches between; exactly one is visible once a step has settled.
     */
    static final int[] PANELS = {R.id.sign_in_view, R.id.sign_in_method_view, R.id.phone_method_view,
            R.id.verification_code_view, R.id.pin_code_view};

    final LandingPageActivity landing;
    final LoginFragment login;

    private Sheet(LandingPageActivity landing) {
        this.landing = landing;
        landing.findViewById(R.id.loginButton).performClick();
        // The fragment is added after the click, so the constructor waits for it.
        login = TestSupport.await(() -> (LoginFragment) landing.getFragmentManager()
                .findFragmentById(R.id.splashLoginFragmentContainer));
        // Every sheet begins on the sign-in panel.
        on(R.id.sign_in_view);
    }

    /** Starts the app with the terms accepted and taps the landing page's login button. */
    static Sheet open() {
        TestSupport.server();
        Intent intent = TestSupport.launch();
        // Terms are marked accepted before the activity is built, so the landing page goes
        // straight to its login controls instead of the terms screen.
        ApplicationSettings.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        return new Sheet(Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get());
    }

    /** As after signing out: the app forgets the parker it signed up in TestSupport.signUp. */
    static void forgetParker() {
        // Only the parker id, PIN and session key are cleared; the verification key and other
        // settings stay.
        ApplicationSettings.setParkerId(RuntimeEnvironment.getApplication(), null);
        ApplicationSettings.setUserPin(RuntimeEnvironment.getApplication(), null);
        ApplicationSettings.setSessionKey(RuntimeEnvironment.getApplication(), null);
    }

    View view(int id) {
        // Views are looked up within the login fragment's view only.
        return login.getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    Sheet tap(int id) {
        view(id).performClick();
        return this;
    }

    /** Taps the button while no server answers, waits until it can be tapped again, then taps it with the server back. */
    Sheet tapAgainAfterNoServer(final int id) {
        // The server is stopped before the tap, so the first request finds no server.
        StubServer.stop();
        try {
            tap(id);
            // The button counts as freed once it is clickable again.
            TestSupport.await(() -> view(id).isClickable());
        } finally {
            // The server is restarted even if the wait times out.
            StubServer.start();
        }
        return tap(id);
    }

    Sheet type(int id, String text) {
        ((EditText) view(id)).setText(text);
        return this;
    }

    /** Waits until the panel is the only one shown. */
    Sheet on(final int panel) {
        TestSupport.await(() -> {
            for (int p : PANELS) {
                // A panel fails the check if it is shown without being the target, or hidden while
                // it is the target.
                if ((view(p).getVisibility() == View.VISIBLE) != (p == panel)) return false;
            }
            return true;
        });
        return this;
    }

    /** Taps the sign-in button, enters the phone number and has the code sent by text message. */
    Sheet textCodeTo(String phone) {
        return tap(R.id.sin_sign_in_button).on(R.id.sign_in_method_view).phoneCode(phone);
    }

    /** On the sign-in method panel: enters the phone number and has the code sent by text message. */
    Sheet phoneCode(String phone) {
        return type(R.id.sim_phone_email_field, phone).tap(R.id.sim_action_button).on(R.id.phone_method_view)
                .tap(R.id.spm_text_button).on(R.id.verification_code_view);
    }

    /** Enters the code the stand-in sent and waits for the PIN panel. */
    Sheet enterCodeSentTo(String contact) {
        return type(R.id.svc_code_field, TestSupport.codeSentTo(contact)).tap(R.id.svc_action_button)
                .on(R.id.pin_code_view);
    }

    /** Waits for the landing page to open the fare screen, as it does once signed in. */
    String signedIn() {
        Intent next = TestSupport.nextStarted(landing);
        // Any other started activity fails the test with its component named.
        if (!next.getComponent().getClassName().endsWith("IFSelectFareActivity")) {
            throw new AssertionError("opened " + next.getComponent());
        }
        // The session key is returned so that tests can compare sessions.
        return ApplicationSettings.getSessionKey(landing);
    }
}
