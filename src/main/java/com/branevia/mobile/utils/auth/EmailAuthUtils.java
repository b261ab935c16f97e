/*
 * Runs the email variant of verification: startVerification asks the API to send a code to the
 * session's email with an empty phone prefix and number, and verifyCode checks a code against the
 * stored email.
 */
package com.branevia.mobile.utils.auth;

import android.content.Context;

import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Session;

public class EmailAuthUtils extends AuthUtils {
    Context context;

    public EmailAuthUtils (Context context) {
        this.context = context;
    }

    public void startVerification(final AuthCallback<APIResponse> cb) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                APIResponse response = API.startVerification(
                        Session.getVerificationMethod(),
                        "",
                        "",
                        Session.getEmail(),
                        ApplicationSettings.getSessionKey(context)
                );
                // Any response, with or without a body, goes to onSuccess on the worker thread.
                cb.onSuccess(response);
            }
        });
        t.start();
    }

    public void verifyCode(final AuthCallback<APIResponse> verificationCallback, final String code) {
        // Runs the request on the calling thread, unlike startVerification, and takes the email
        // from ApplicationSettings rather than Session.
        final APIResponse response = API.verifyCodeEmail(
                ApplicationSettings.getEmail(context),
                code,
                ApplicationSettings.getSessionKey(context)
        );
        verificationCallback.onSuccess(response);
    }
}
