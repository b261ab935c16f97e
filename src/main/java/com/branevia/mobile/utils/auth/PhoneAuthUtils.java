/*
 * Handles phone-number verification: reading the device's own number, confirming the entered
 * number with the user, storing it and asking the API to send a code by call or text.
 * confirmPhoneNumber can show a Yes/No dialog first. verify then cleans the number, writes it and
 * the prefix to both Session and ApplicationSettings, and verifyPhoneNumber sends them from a
 * worker thread. verifyCode later checks the received code, and getPhoneNumberStatus queries the
 * API about a given number.
 */
package com.branevia.mobile.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PDialog;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Session;
import com.branevia.mobile.utils.ui.ViewUtils;

public class PhoneAuthUtils extends AuthUtils {
    Context context;

    public PhoneAuthUtils (Context c) {
        context = c;
    }

    /**
     * Returns the SIM's line-1 number without a leading US country code, or "" when none is
     * available: "12223334444" (11 digits, leading 1) and "+12223334444" (12 characters, leading
     * +1) both become "2223334444".
     */
    public String getCurrentPhoneNumber() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mobilenumber = mTelephonyMgr.getLine1Number();

        // Strip a leading US country code
        if (mobilenumber != null && !TextUtils.isEmpty(mobilenumber)) {
            if (mobilenumber.length() == 11 && mobilenumber.substring(0, 1).equals("1")) {
                mobilenumber = mobilenumber.substring(1);
            }
            // Both checks run in sequence, but a number shortened by the first has 10 characters
            // and cannot match the second.
            if (mobilenumber.length() == 12 && mobilenumber.substring(0, 2).equals("+1")) {
                mobilenumber = mobilenumber.substring(2);
            }
        }
        PLog.i("phone = " + mobilenumber);
        if (mobilenumber == null)
            return "";
        else
            return mobilenumber;
    }

    public void verifyPhoneNumber(final AuthCallback<APIResponse> cb) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                APIResponse response = API.startVerification(
                        Session.getVerificationMethod(),
                        Session.getPhonePrefix(),
                        Session.getPhoneNumber(),
                        ApplicationSettings.getSessionKey(context)
                );
                // Every response reaches onSuccess, including one with no body; onFailure is never
                // called.
                cb.onSuccess(response);
            }
        });
        t.start();
    }

    public void getPhoneNumberStatus(final String phoneNumber, final AuthCallback<APIResponse> cb) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                APIResponse response = API.getPhoneNumberStatus(
                        phoneNumber,
                        ApplicationSettings.getSessionKey(context)
                );
                cb.onSuccess(response);
            }
        });
        t.start();
    }

    public void verifyCode(final AuthCallback<APIResponse> verificationCallback,
                           final String phoneNumber,
                           final String code) {
        // Blocks the calling thread for the request, unlike the threaded methods.
        final APIResponse response = API.verifyCode(
                phoneNumber,
                code,
                ApplicationSettings.getSessionKey(context)
        );
        verificationCallback.onSuccess(response);
    }

    public void confirmPhoneNumber(final AuthCallback<APIResponse> verificationCallback,
                                   final String phoneNumber,
                                   final String prefix,
                                   boolean shouldPrompt,
                                   final Runnable cancelRunnable) {
        // The verified flag is cleared before the prompt, so cancelling still leaves the number
        // unverified.
        ApplicationSettings.setVerified(context, false);
        final API.VerificationMethod method = Session.getVerificationMethod();
        String confirmationMessage;
        // CALL picks the call wording; every other method gets the text-message wording.
        if (method == API.VerificationMethod.CALL) {
            confirmationMessage = StringUtil.getString(R.string.mvw_call_confirm,
                    ViewUtils.formatPhoneNumber(phoneNumber));
        } else {
            confirmationMessage = StringUtil.getString(R.string.mvw_text_confirm,
                    ViewUtils.formatPhoneNumber(phoneNumber));
        }

        if (shouldPrompt) {
            // Needs an Activity context; Yes runs verify and No runs cancelRunnable.
            PDialog dialog = new PDialog((Activity) context, 0,
                    StringUtil.getString(R.string.mvw_please_confirm),
                    confirmationMessage,
                    new Runnable() {
                        public void run() {
                            verify(phoneNumber, prefix, verificationCallback);
                        }
                    }
                    , cancelRunnable);
            dialog.setPositiveButtonText( StringUtil.getString(R.string.yes) );
            dialog.setNegativeButtonText( StringUtil.getString(R.string.no) );
            dialog.show();
        } else {
            verify(phoneNumber, prefix, verificationCallback);
        }
    }

    private void verify( String number, String prefix, final AuthCallback<APIResponse> cb) {
        String cleanedNumber = cleanNumber(number);
        // Session must hold the new number and prefix before verifyPhoneNumber starts, because its
        // worker thread reads them from Session.
        Session.setPhoneNumber(cleanedNumber);
        ApplicationSettings.setPhoneNumber(context, cleanedNumber);
        Session.setPhonePrefix(prefix);
        ApplicationSettings.setPhonePrefix(context, prefix);
        verifyPhoneNumber(new AuthCallback<APIResponse>() {
            public void onSuccess(APIResponse response) {
                cb.onSuccess(response);
            }
            // verifyPhoneNumber only ever calls onSuccess, so this empty handler is not reached.
            public void onFailure(APIResponse response) {}
        });
    }

    /**
     * Keeps digits only: "(222) 333-4444" becomes "2223334444", and null gives "".
     */
    public static String cleanNumber(String number) {
        if ( number != null )
            return number.replaceAll("[^0-9]", "");
        else
            return "";
    }
}
