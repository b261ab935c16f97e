/*
 * Manages a parker's sign-in lifecycle against the API: storing credentials after verification,
 * PIN checks, saving or changing the PIN, PIN-reset bypass, push registration and logout. Each
 * network method starts its own Thread. It reads the parker id and keys it needs from
 * ApplicationSettings when the thread runs, and reports through an AuthCallback on that background
 * thread. A successful PIN check stores the new session key before push registration, which reads
 * that key back. logout clears stored settings and in-memory caches, then relaunches the app, so
 * it needs the context to be an Activity.
 */
package com.branevia.mobile.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthUtils {
    /**
     * Every instance method uses this to read and write ApplicationSettings, and the dialog and
     * logout paths cast it to Activity; it stays null when the no-argument constructor is used.
     */
    Context context;

    public static abstract class LoginCallback {
        public abstract void onLogin();
    }

    public AuthUtils () {}

    public AuthUtils (Context context) {
        this.context = context;
    }

    /**
     * Only the length is checked, so any three characters such as "abc" pass; a null code throws
     * NullPointerException.
     */
    public boolean isVerificationCodeValid(String code) {
        return code.length() == 3;
    }

    /**
     * Both phoneid and parkerid are required: if either is missing, getString throws before
     * anything is stored, the exception is only printed, and the stored settings stay as they
     * were.
     */
    public static void setCredentialsPostVerification(JSONObject data, Context ctx) {
        try {
            final String phoneId = data.getString("phoneid");
            final String parkerId = data.getString("parkerid");
            final String emailaddress = data.optString("emailaddress", null);

            // An empty phoneid keeps the phone id already stored, while parkerid and the has-PIN
            // flag are always written.
            if (phoneId.length() > 0) {
                ApplicationSettings.setPhoneId(ctx, phoneId);
            }
            ApplicationSettings.setParkerId(ctx, parkerId);
            ApplicationSettings.setHasPin(ctx, true);

            // Addresses of three characters or fewer count as none: "a@b" has length 3, so the
            // email flag becomes false and the stored email is cleared.
            if (emailaddress != null && emailaddress.length() > 3) {
                ApplicationSettings.setHasEmailAddress(ctx, true);
                ApplicationSettings.setEmail(ctx, emailaddress);
            } else {
                ApplicationSettings.setHasEmailAddress(ctx, false);
                ApplicationSettings.setEmail(ctx, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The request and the callback both run on a new background thread, not on the caller's
     * thread.
     */
    public void getParkerStatus(final AuthCallback<APIResponse> cb) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("parkerid", ApplicationSettings.getParkerId(context));
                params.put("operatorid", Integer.toString(ApplicationSettings.getOperatorId(context)));
                APIResponse response = API.getParkerStatus(
                        params,
                        ApplicationSettings.getSessionKey(context),
                        ApplicationSettings.getVerificationKey(context));
                if (response.response != null) {
                    try {
                        int status = response.response.getInt("status");
                        // Only 200 and 302 refresh the cached Parker from the data object; other
                        // statuses still reach onSuccess because any body counts as success here,
                        // and a missing status is printed and also ends in onSuccess.
                        if (status == 200 || status == 302) {
                            Parker.update(response.response.optJSONObject("data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cb.onSuccess(response);
                } else {
                    cb.onFailure(response);
                }
            }
        });
        t.start();
    }

    /**
     * Passes whatever came back to onSuccess, with or without a body, and a null cb is allowed;
     * nothing is cached here.
     */
    public void loadParkerData(final AuthCallback<APIResponse> cb) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                APIResponse response = API.getAccountInfo(
                        ApplicationSettings.getParkerId(context),
                        ApplicationSettings.getSessionKey(context));
                if (cb != null) {
                    cb.onSuccess(response);
                }
            }
        });
        t.start();
    }

    /**
     * Identical to authenticateAppSwitch except that it passes false as the last verifyPin
     * argument.
     */
    public void authenticate(final AuthCallback<APIResponse> cb, final String pin) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                final APIResponse response = API.verifyPin(
                        ApplicationSettings.getParkerId(context),
                        pin,
                        ApplicationSettings.getSessionKey(context),
                        ApplicationSettings.getVerificationKey(context),
                        false);
                parseAuthenticationResponse(response, cb);
            }
        });
        t.start();
    }

    /**
     * Same flow as authenticate with true as the last verifyPin argument; both finish in
     * parseAuthenticationResponse on the worker thread.
     */
    public void authenticateAppSwitch(final AuthCallback<APIResponse> cb, final String pin) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                final APIResponse response = API.verifyPin(
                        ApplicationSettings.getParkerId(context),
                        pin,
                        ApplicationSettings.getSessionKey(context),
                        ApplicationSettings.getVerificationKey(context),
                        true);
                parseAuthenticationResponse(response, cb);
            }
        });
        t.start();
    }

    /**
     * On status 200 the new session key is stored before push registration, because that
     * registration reads the session key. Any other status, a malformed body or no body resets the
     * inactive session count to 0. Any other status, or no body after the API error dialog, reports
     * onFailure.
     */
    private void parseAuthenticationResponse(APIResponse response, AuthCallback<APIResponse> cb) {
        final JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                if (jsonResponse.getInt("status") == 200) {
                    final String sessionKey = ((JSONObject) jsonResponse.opt("data")).getString("ppsessiondata");
                    ApplicationSettings.setSessionKey(context, sessionKey);
                    registerDeviceForPushNotification();
                    // The logged-in landing page is set only when no default exists, so an earlier
                    // choice survives a new login.
                    if (!LandingPage.hasDefault()) {
                        LandingPage.setDefault(LandingPage.DEFAULT_LOGGED_IN);
                    }
                    if (cb != null) {
                        cb.onSuccess(response);
                    }
                } else {
                    Parker.setInactiveSessionCount(0);
                    if (cb != null) {
                        cb.onFailure(response);
                    }
                }
            } catch (JSONException e) {
                // A malformed body shows the error dialog but calls neither onSuccess nor
                // onFailure, unlike the no-body branch below; the dialog call casts context, so it
                // must be an Activity.
                Parker.setInactiveSessionCount(0);
                ViewUtils.showAPIErrorDialog((Activity) context);
            }
        } else {
            Parker.setInactiveSessionCount(0);
            ViewUtils.showAPIErrorDialog((Activity) context);
            if (cb != null) {
                cb.onFailure(response);
            }
        }
    }

    /**
     * cb must not be null. It gets onSuccess whenever a body came back, so callers inspect the
     * response themselves, and onFailure when there is no body.
     */
    public void saveParker(final AuthCallback<APIResponse> cb, final String pinCode) {
        Log.i("AuthUtils", "Saving parker");

        Thread t = new Thread(new Runnable() {
            public void run() {
                APIResponse saveResponse = API.saveParker(
                        ApplicationSettings.getPhonePrefix(context),
                        ApplicationSettings.getPhoneNumber(context),
                        ApplicationSettings.getEmail(context),
                        pinCode,
                        true,
                        ApplicationSettings.getSessionKey(context),
                        ApplicationSettings.getVerificationKey(context));
                if (saveResponse.response != null) {
                    cb.onSuccess(saveResponse);
                } else {
                    cb.onFailure(saveResponse);
                }
            }
        });
        t.start();
    }

    /**
     * cb must not be null. It gets onSuccess whenever a body came back, whatever its status, and
     * onFailure when there is no body.
     */
    public void updateParker(final AuthCallback<APIResponse> cb, final String pinCode) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                APIResponse updateResponse = API.updateParkerPin(
                        ApplicationSettings.getParkerId(context),
                        pinCode,
                        ApplicationSettings.getSessionKey(context),
                        ApplicationSettings.getVerificationKey(context));
                if (updateResponse.response != null) {
                    cb.onSuccess(updateResponse);
                } else {
                    cb.onFailure(updateResponse);
                }
            }
        });
        t.start();
    }

    public void checkForPinResetBypass(final AuthCallback<APIResponse> cb) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                final APIResponse response = API.checkForPinResetBypass(ApplicationSettings.getParkerId(context),
                        ApplicationSettings.getSessionKey(context));
                parseCheckForPinResetBypassResponse(response, cb);
            }
        });
        t.start();
    }

    /**
     * cb may be null only when the body carries a readable status; the JSON-error and no-body
     * branches call onFailure without a null check.
     */
    private void parseCheckForPinResetBypassResponse(APIResponse response, AuthCallback<APIResponse> cb) {
        final JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                // success
                if (jsonResponse.getInt("status") == 200) {
                    if (cb != null) {
                        cb.onSuccess(response);
                    }
                } else {
                    if (cb != null) {
                        cb.onFailure(response);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                cb.onFailure(response);
            }
        } else {
            cb.onFailure(response);
        }
    }

    public void acceptedPinResetBypass(final AuthCallback<APIResponse> cb, final String bypassId) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                final APIResponse response = API.acceptedPinResetBypass(ApplicationSettings.getParkerId(context),
                        bypassId, ApplicationSettings.getSessionKey(context));
                // Decides on the transport-level RequestStatus rather than the status field inside
                // the body, unlike the other handlers here.
                if (response.status == APIResponse.RequestStatus.SUCCESS) {
                    if (cb != null) {
                        cb.onSuccess(response);
                    }
                } else {
                    if (cb != null) {
                        cb.onFailure(response);
                    }
                }
            }
        });
        t.start();
    }

    public void registerDeviceForPushNotification() {
        // Runs only while the registered flag is false and no push id is stored, so once a token
        // has been saved, later calls start no thread.
        if (!ApplicationSettings.isPushIdRegistered(context) && ApplicationSettings.getPushId(context) == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Re-reads the push id on the worker thread in case another call stored one
                    // after the check above.
                    String registrationId = ApplicationSettings.getPushId(context);
                    if (registrationId == null) {
                        InstanceID instance = InstanceID.getInstance(context);
                        try {
                            // If getToken throws, the error is printed, registrationId stays null,
                            // and that null is still sent to registerforpush.
                            registrationId = instance.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                            if (registrationId != null) {
                                ApplicationSettings.setPushId(context, registrationId);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    APIResponse response = API.registerforpush(
                            ApplicationSettings.getParkerId(context),
                            registrationId,
                            ApplicationSettings.getSessionKey(context),
                            ApplicationSettings.getVerificationKey(context));
                    if (response.response != null) {
                        final int result = response.response.optInt("status");
                        // Only status 200 marks the push id as registered; any other reply leaves
                        // the flag false.
                        if (result == 200) {
                            ApplicationSettings.setPushIdRegistered(context, true);
                        }
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Clears stored credentials and flags, cached images and in-memory state, then relaunches the
     * app; context must be an Activity because it is finished at the end.
     */
    public void logout() {
        ApplicationSettings.setLoginAutomatically(context, false);
        ApplicationSettings.setUserPin(context, null);
        ApplicationSettings.setHasPin(context, false);
        ApplicationSettings.setParkerId(context, null);
        ApplicationSettings.setSessionKey(context, null);
        ApplicationSettings.setVerificationKey(context, null);
        ApplicationSettings.setLandingPagePassed(context, false);
        ApplicationSettings.setRatedTheApp(context, false);
        ApplicationSettings.setHasEmailAddress(context, false);
        ApplicationSettings.setPushId(context, null);
        ApplicationSettings.setPushIdRegistered(context, false);

        // The Gravatar image is evicted from Picasso's cache before its URL is forgotten, since
        // afterwards the URL would no longer be known to invalidate it.
        String url = ApplicationSettings.getGravatarUrl(context);
        if (url != null) {
            Picasso.with(context).invalidate(url);
            ApplicationSettings.setGravatarUrl(context, null);
        }
        Fares.invalidateCache();
        Cart.invalidate();
        Parker.clear();
        LandingPage.purge();
        InfoFirstMenuItems.itemMap.clear();
        // Restart the app in a fresh task
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK with CLEAR_TASK removes the app's existing activities so the launcher activity
        // starts in an empty task, and finish ends the calling activity as well.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
        ((Activity) context).finish();
    }
}
