/*
 * Sets up process-wide state when the app starts, then serves as a holder for it. onCreate records
 * the application context for static callers and starts ACRA crash reporting; a failure there is
 * only logged. It then stores the operator id from resources and a fresh random session id through
 * ApplicationSettings, and clears the cached landing page. Static fields hold the context, the
 * sign-in contact details and the landing page. Instance fields hold the session key, a tracker
 * built on first use and an OperatorSettings object rebuilt only when its stored JSON changes.
 */
package com.branevia.mobile;

import android.app.Application;
import android.content.Context;

import com.branevia.mobile.buddybuild.BuddyBuildSenderFactory;
import com.branevia.mobile.logging.ACRASender;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The application: holds the application context, the session key and the sign-in phone number,
 * prefix and email in memory, the operator's settings (stored by the splash screen), the
 * analytics tracker and the default page that opens after the landing page. Crash reports go
 * through ACRA to ACRASender and to the BuddyBuild crash endpoint.
 */
public class TransitApplication extends Application {

    /**
     * Assigned in onCreate, so any static caller that runs before the application object is
     * created gets null.
     */
    private static Context customAppContext;
    private static String phoneNumber;
    private static String phonePrefix;
    private static String email;
    private static Class landingPage;
    /**
     * A separate flag is needed because a resolved landing page may itself be null; testing
     * landingPage for null would ask LandingPage again on every call.
     */
    private static boolean landingPageResolved;

    private String sessionKey;
    private Tracker tracker;
    private String operatorSettingsJson;
    private OperatorSettings operatorSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        customAppContext = getApplicationContext();
        try {
            // The whole ACRA setup sits in the try, so a reporting setup failure never stops the
            // app from starting; startup then goes on without crash reports.
            ACRA.init(this, new ConfigurationBuilder(this)
                    .setReportSenderFactoryClasses(ACRASender.ACRASenderFactory.class, BuddyBuildSenderFactory.class)
                    // what ACRASender reads; BuddyBuild's HttpSender sends each field named here
                    // and fails on one never collected, as the dialog's user comment is in toast mode
                    .setCustomReportContent(ReportField.PACKAGE_NAME, ReportField.APP_VERSION_CODE,
                            ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
                            ReportField.USER_CRASH_DATE, ReportField.STACK_TRACE)
                    .setReportingInteractionMode(ReportingInteractionMode.TOAST)
                    .setResToastText(R.string.crash_toast_text)
                    .build());
        } catch (Exception e) {
            PLog.e("ACRA :: " + e.getMessage());
        }
        // Integer.parseInt throws if the operator_id resource is not a decimal integer, which
        // would end onCreate before the session id and landing page are set.
        ApplicationSettings.setOperatorId(this, Integer.parseInt(getString(R.string.operator_id)));
        // A new random UUID on each process start, so every launch gets a different session id.
        ApplicationSettings.setSessionId(this, UUID.randomUUID().toString());
        // Clears any cached value so that the first getLandingPage call of this process asks
        // LandingPage.
        resetLandingPage();
    }

    public static Context getCustomAppContext() {
        return customAppContext;
    }

    /**
     * The operator's settings as the splash screen last stored them, or the defaults before that.
     */
    public OperatorSettings getOperatorSettings() {
        String json = ApplicationSettings.getOperatorSettings(this);
        // Rebuilds when nothing is cached, when nothing is stored, or when the stored text differs
        // from the text last parsed. With nothing stored, fresh defaults are built on every call.
        // After the splash screen stores new JSON, the next call parses it once and later calls
        // reuse that object.
        if (operatorSettings == null || json == null || !json.equals(operatorSettingsJson)) {
            operatorSettingsJson = json;
            try {
                // A null JSON yields the defaults; a parse failure is caught below.
                operatorSettings = json == null ? new OperatorSettings() : new OperatorSettings(new JSONObject(json));
            } catch (Exception e) {
                PLog.e("Operator settings :: " + e.getMessage());
                // Malformed JSON falls back to the defaults. Its text stays as the cache key, so
                // the same bad text is not parsed again on later calls.
                operatorSettings = new OperatorSettings();
            }
        }
        return operatorSettings;
    }

    /**
     * Synchronized so that two threads calling at the same time for the first time still create
     * one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    /**
     * The screen that opens after the landing page, as LandingPage decides it; null when that is
     * the route planner and the operator has it turned off.
     */
    public static Class getLandingPage() {
        // The first call after a reset asks LandingPage; later calls return the cached answer,
        // null included.
        if (!landingPageResolved) {
            landingPage = LandingPage.getDefault();
            landingPageResolved = true;
        }
        return landingPage;
    }

    /**
     * The next getLandingPage call asks LandingPage again.
     */
    public static void resetLandingPage() {
        landingPageResolved = false;
        landingPage = null;
    }

    public void setSessionKey(String sessionKey) {
        // Kept only in this object, so it is gone when the process ends.
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public static void setPhoneNumber(String value) {
        // Static and held only in memory: null until set, and lost when the process ends; the same
        // holds for the prefix and email below.
        phoneNumber = value;
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static void setPhonePrefix(String value) {
        phonePrefix = value;
    }

    public static String getPhonePrefix() {
        return phonePrefix;
    }

    public static void setEmail(String value) {
        email = value;
    }

    public static String getEmail() {
        return email;
    }
}
