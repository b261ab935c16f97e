package com.branevia.mobile.utils;

import android.content.Context;

import com.branevia.mobile.TransitApplication;

/**
 * Static accessors over one SecurePreferences store named SETTINGS_NAME. Every value is kept as a
 * String. Booleans and numbers go through String.valueOf (or Long.toString) on write, and through
 * Boolean.valueOf, Integer.parseInt or Long.parseLong on read. The key strings are the names
 * existing values are stored under. Changing one leaves values written under the old name
 * unreadable through the new key, so strings such as PUSH_ID_RESGISGTERED must keep their exact
 * spelling. Phone number, phone prefix, email and session key are not kept in this store; they are
 * handed to TransitApplication.
 */
public final class ApplicationSettings {

    /** The Constant SETTINGS_NAME. */
    private static final String SETTINGS_NAME = "PassportParkingSettings";

    /** The Constant PHONE_ID. */
    private static final String PHONE_ID = "PHONE_ID";

    /** The Constant PARKER_ID. */
    private static final String PARKER_ID = "PARKER_ID";

    /** The Constant PUSH_ID. */
    private static final String PUSH_ID = "PUSH_ID";

    /** The Constant PUSH_ID_REGISTERED. */
    private static final String PUSH_ID_REGISTERED = "PUSH_ID_RESGISGTERED";

    /** The Constant PARKER_VERIFICATION_KEY. */
    private static final String PARKER_VERIFICATION_KEY = "VERIFICATION_KEY";

    /** The Constant PIN. */
    private static final String PIN = "PIN";

    /** The Constant LOGIN_ATTEMPTS. */
    private static final String LOGIN_ATTEMPTS = "LOGIN_ATTEMPTS";

    /** The Constant HELP_NUMBER. */
    private static final String HELP_NUMBER = "HELP_NUMBER";

    /** The Constant HAS_PIN. */
    private static final String HAS_PIN = "HAS_PIN";

    /** The Constant HAS_EMAIL_ADDRESS. */
    private static final String HAS_EMAIL_ADDRESS = "HAS_EMAIL_ADDRESS";

    /** The Constant ACCESS_TERMS_IN_APP. */
    private static final String ACCESS_TERMS_IN_APP = "ACCESS_TERMS_IN_APP";

    /** The Constant SHOW_PARKER_HISTORY_OVERLAY. */
    private static final String SHOW_PARKER_HISTORY_OVERLAY = "SHOW_PARKER_HISTORY_OVERLAY";

    /** The Constant NUMBER_OF_TIMES_RIDED. */
    private static final String NUMBER_OF_TIMES_RIDED = "NUMBER_OF_TIMES_RIDED";

    /** The Constant RATED_THE_APP. */
    private static final String RATED_THE_APP = "RATED_THE_APP";

    /** The Constant SEND_REMINDER. */
    private static final String SEND_REMINDER = "SEND_REMINDER";

    /** The Constant IS_EMAIL_RECEIPT_IN_PROGRESS. */
    private static final String IS_EMAIL_RECEIPT_IN_PROGRESS = "IS_EMAIL_RECEIPT_IN_PROGRESS";

    /** The Constant LOGIN_AUTOMATICALLY. */
    private static final String LOGIN_AUTOMATICALLY = "LOGIN_AUTOMATICALLY";

    /** The Constant VERIFIED. */
    private static final String VERIFIED = "VERIFIED";

    /** The Constant FACEBOOK_ID. */
    private static final String FACEBOOK_ID = "FACEBOOK_ID";

    /** The Constant USER_LATITUDE. */
    private static final String USER_LATITUDE = "USER_LATITUDE";

    /** The Constant USER_LONGITUDE. */
    private static final String USER_LONGITUDE = "USER_LONGITUDE";

    /** The Constant LOCATION_ACCURACY. */
    private static final String LOCATION_ACCURACY = "LOCATION_ACCURACY";

    /** The Constant SHOW_GPS_ENABLE_DIALOG. */
    private static final String SHOW_GPS_ENABLE_DIALOG = "SHOW_GPS_ENABLE_DIALOG";

    /** The Constant DEVICE_IDENTIFIER. */
    private static final String DEVICE_IDENTIFIER = "DEVICE_IDENTIFIER";

    /** The Constant IN_APP_LANGUAGE_SETTING. */
    private static final String IN_APP_LANGUAGE_SETTING = "IN_APP_LANGUAGE_SETTING";

    /** The Constant COUNTRY_ISO_CODE. */
    private static final String COUNTRY_ISO_CODE = "COUNTRY_ISO_CODE";

    /** The Constant OPERATOR_SETTINGS. */
    private static final String OPERATOR_SETTINGS = "OPERATOR_SETTINGS";

    /** The Constant OPERATOR_ID. */
    private static final String OPERATOR_ID = "OPERATOR_ID";

    /** The Constant LAST_ACTIVITY. */
    private static final String LAST_ACTIVITY = "LAST_ACTIVITY";

    /** The Constant SERVER_STRINGS_VERSION. */
    private static final String SERVER_STRINGS_VERSION = "SERVER_STRINGS_VERSION";

    /** The Constant SERVER_STRINGS. */
    private static final String SERVER_STRINGS = "SERVER_STRINGS";

    /** The Constant DEFAULT_FONT. */
    private static final String DEFAULT_FONT = "DEFAULT_FONT";

    /** The Constant DEFAULT_FONT_BOLD. */
    private static final String DEFAULT_FONT_BOLD = "DEFAULT_FONT_BOLD";

    /** The Constant DEFAULT_FONT_HEAVY. */
    private static final String DEFAULT_FONT_HEAVY = "DEFAULT_FONT_HEAVY";

    /** The Constant DEFAULT_FONT_LIGHT. */
    private static final String DEFAULT_FONT_LIGHT = "DEFAULT_FONT_LIGHT";

    /** The Constant DEFAULT_FONT_LIGHT_CONDENSED. */
    private static final String DEFAULT_FONT_LIGHT_CONDENSED = "DEFAULT_FONT_LIGHT_CONDENSED";

    /** The Constant HELP_FONT. */
    private static final String HELP_FONT = "HELP_FONT";

    /** The Constant TITLE_FONT. */
    private static final String TITLE_FONT = "TITLE_FONT";

	/** The Constant ENABLE_REMINDER_SOUND. */
    private static final String ENABLE_REMINDER_SOUND = "ENABLE_REMINDER_SOUND";

    /** The Constant PAYPAL_ACCOUNT_ADDED. */
    private static final String PAYPAL_ACCOUNT_ADDED = "PAYPAL_ACCOUNT_ADDED";

    /** The Constant ENCRYPTED_PARAMETER_PARAM_NAME. */
    private static final String ENCRYPTED_PARAMETER_PARAM_NAME = "ENCRYPTED_PARAMETER_PARAM_NAME";

    /** The Constant INSTALLATION_ID. */
    public static final String INSTALLATION_ID = "INSTALLATION_ID";

    /** The Constant SESSION_ID. */
    public static final String SESSION_ID = "SESSION_ID";

    /** The Constant SIDEMENU_LINKS. */
    private static final String SIDEMENU_LINKS = "SIDEMENU_LINKS";

    /** The Constant SIDEMENU_DEEPLINKS. */
    private static final String SIDEMENU_DEEPLINKS = "SIDEMENU_DEEPLINKS";

    /** The Constant TERMS_ACCEPTED. */
    private static final String TERMS_ACCEPTED = "TERMS_ACCEPTED";

    /** Key of the stored places search history. */
    private static final String PLACES_SEARCH_HISTORY = "PLACES_SEARCH_HISTORY";

    /** to store landing page view status */
    private static final String LANDING_PAGE_PASSED = "LANDING_PAGE_PASSED";

    /** The Constant GRAVATAR_URL. */
    private static final String GRAVATAR_URL = "GRAVATAR_URL";

    /** The Constant SHOW_SPLASH_ALWAYS. */
    private static final String SHOW_SPLASH_ALWAYS = "SHOW_SPLASH_ALWAYS";

    /** The Constant LAST_CLOCK_DIFFERENCE. */
    private static final String LAST_CLOCK_DIFFERENCE = "LAST_CLOCK_DIFFERENCE";

    private static final String FARE_HINT_SHOWN = "FARE_HINT_SHOWN";

    /**
     * Builds the secure preferences.
     *
     * @param context the context
     * @return the secure preferences
     */
    private static SecurePreferences getSecurePreferences(Context context) {
        // A new SecurePreferences is built on every call and nothing is cached here. Each get or
        // put below constructs its own instance over the same store name.
        return new SecurePreferences(context, SETTINGS_NAME,
                "YOUR_PREFERENCES_SECRET_KEY", true);
    }

    /**
     * Single entry point for every accessor in this class. All reads and writes reach the store
     * through here.
     */
    private static SecurePreferences getSecuredPreferences(Context context) {
        return getSecurePreferences(context);
    }
    
    /**
     * Clear all settings.
     *
     * @param context the context
     */
    public static void clearAllSettings(Context context) {
        // Clears only the preference store. Phone number, prefix, email and session key are held
        // by TransitApplication, so this call does not reset them.
        getSecuredPreferences(context).clear();
    }

    /**
     * Sets the encrypted parameter param name.
     *
     * @param context the context
     * @param value the value
     */
    public static void setEncryptedParameterParamName(Context context, String value) {
    	getSecuredPreferences(context).put(ENCRYPTED_PARAMETER_PARAM_NAME, value);
    }

    /**
     * Sets the phone id.
     *
     * @param context the context
     * @param phoneID the phone id
     */
    public static void setPhoneId(Context context, String phoneID) {
        getSecuredPreferences(context).put(PHONE_ID, phoneID);
    }

    /**
     * Sets the login automatically.
     *
     * @param context the context
     * @param value the value
     */
    public static void setLoginAutomatically(Context context, Boolean value) {
        // A null Boolean goes through String.valueOf(Object) and is written as the text "null".
        // getLoginAutomatically reads that back as false.
        getSecuredPreferences(context).put(LOGIN_AUTOMATICALLY, String.valueOf(value));
    }

    /**
     * Gets the login automatically.
     *
     * @param context the context
     * @return the login automatically
     */
    public static Boolean getLoginAutomatically(Context context) {
        // Boolean.valueOf gives true only for "true" in any letter case. An unset key, the text
        // "null" or any other text gives false, so the result is never null.
        return Boolean.valueOf(getSecuredPreferences(context).getString(LOGIN_AUTOMATICALLY,
                String.valueOf(false)));
    }

    /**
     * Sets the verified.
     *
     * @param context the context
     * @param value the value
     */
    public static void setVerified(Context context, boolean value) {
        // Stored as "true" or "false" under VERIFIED.
        getSecuredPreferences(context).put(VERIFIED, String.valueOf(value));
    }

    /**
     * Sets the phone number.
     *
     * @param context the context
     * @param value the value
     */
    public static void setPhoneNumber(Context context, String value) {
    	// The context argument is not used. The number goes straight to TransitApplication, so it
    	// is not written to the preference store, and clearAllSettings leaves it in place.
    	TransitApplication.setPhoneNumber(value);
    }

    /**
     * Gets the phone number.
     *
     * @param context the context
     * @return the phone number
     */
    public static String getPhoneNumber(Context context) {
    	// The context argument is not used; the value comes from TransitApplication, not from the
    	// preference store.
    	return TransitApplication.getPhoneNumber();
    }
    
    /**
     * Sets the phone prefix.
     *
     * @param context the context
     * @param value the value
     */
    public static void setPhonePrefix(Context context, String value) {
    	// The context argument is not used. The prefix goes to TransitApplication and is not
    	// written to the preference store.
    	TransitApplication.setPhonePrefix(value);
    }
    
    /**
     * Gets the phone prefix.
     *
     * @param context the context
     * @return the phone prefix
     */
    public static String getPhonePrefix(Context context) {
    	// The context argument is not used; the value comes from TransitApplication.
    	return TransitApplication.getPhonePrefix();
    }

    /**
     * Sets the email id.
     *
     * @param context the context
     * @param value the value
     */
    public static void setEmail(Context context, String value) {
    	// The context argument is not used. The email goes to TransitApplication, not to the
    	// preference store, so clearAllSettings does not remove it.
    	TransitApplication.setEmail(value);
    }

    /**
     * Gets the email.
     *
     * @param context the context
     * @return the email
     */
    public static String getEmail(Context context) {
    	// The context argument is not used; the value comes from TransitApplication.
    	return TransitApplication.getEmail();
    }

    /**
     * Sets the parker id.
     *
     * @param context the context
     * @param parkerID the parker id
     */
    public static void setParkerId(Context context, String parkerID) {
        getSecuredPreferences(context).put(PARKER_ID, parkerID);
    }

    /**
     * Gets the parker id.
     *
     * @param context the context
     * @return the parker id
     */
    public static String getParkerId(Context context) {
        // Returns null until setParkerId has stored a value, so callers must handle null.
        return getSecuredPreferences(context).getString(PARKER_ID, null);
    }

    /**
     * Sets the push id.
     *
     * @param context the context
     * @param pushId the push id
     */
    public static void setPushId(Context context, String pushId) {
        getSecuredPreferences(context).put(PUSH_ID, pushId);
    }

    /**
     * Gets the push id.
     *
     * @param context the context
     * @return the push id
     */
    public static String getPushId(Context context) {
        // Returns null until a push id has been stored.
        return getSecuredPreferences(context).getString(PUSH_ID, null);
    }

    /**
     * Sets the session key.
     *
     * @param context the context
     * @param sessionKey the session key
     */
    public static void setSessionKey(Context context, String sessionKey) {
    	// The application context must be a TransitApplication; any other Application class makes
    	// this cast throw ClassCastException. The key is held by the application object, apart
    	// from the SESSION_ID entry in the preference store.
    	TransitApplication app = (TransitApplication)context.getApplicationContext();
    	app.setSessionKey(sessionKey);
    }

    /**
     * Gets the session key.
     *
     * @param context the context
     * @return the session key
     */
    public static String getSessionKey(Context context) {
    	// Same cast requirement as setSessionKey. The value comes from the application object, not
    	// from the preference store.
    	TransitApplication app = (TransitApplication)context.getApplicationContext();
    	return app.getSessionKey();
    }

    /**
     * Sets the push id registered.
     *
     * @param context the context
     * @param registered whether the push id is registered
     */
    public static void setPushIdRegistered(Context context, boolean registered) {
        getSecuredPreferences(context).put(PUSH_ID_REGISTERED, String.valueOf(registered));
    }

    /**
     * Checks if is push id registered.
     *
     * @param context the context
     * @return true, if is push id registered
     */
    public static boolean isPushIdRegistered(Context context) {
        // Reads false when nothing has been stored yet.
        return Boolean.valueOf(getSecuredPreferences(context).getString(PUSH_ID_REGISTERED,
                String.valueOf(false)));
    }

    /**
     * Sets the verification key.
     *
     * @param context the context
     * @param verificationKey the verification key
     */
    public static void setVerificationKey(Context context, String verificationKey) {
        getSecuredPreferences(context).put(PARKER_VERIFICATION_KEY, verificationKey);
    }

    /**
     * Gets the verification key.
     *
     * @param context the context
     * @return the verification key
     */
    public static String getVerificationKey(Context context) {
        // Returns null until a verification key has been stored.
        return getSecuredPreferences(context).getString(PARKER_VERIFICATION_KEY, null);
    }

    /**
     * Sets the user pin.
     *
     * @param context the context
     * @param userPin the user pin
     */
    public static void setUserPin(Context context, String userPin) {
        getSecuredPreferences(context).put(PIN, userPin);
    }

    /**
     * Gets the user pin.
     *
     * @param context the context
     * @return the user pin
     */
    public static String getUserPin(Context context) {
        // Returns null until a pin has been stored. The pin is returned as the same text that was
        // stored.
        return getSecuredPreferences(context).getString(PIN, null);
    }

    /**
     * Sets the checks for pin.
     *
     * @param context the context
     * @param hasPin the has pin
     */
    public static void setHasPin(Context context, boolean hasPin) {
        getSecuredPreferences(context).put(HAS_PIN, String.valueOf(hasPin));
    }

    /**
     * Gets the checks for pin.
     *
     * @param context the context
     * @return the checks for pin
     */
    public static boolean getHasPin(Context context) {
        // Reads false until setHasPin(true) has been stored.
        return Boolean.valueOf(getSecuredPreferences(context).getString(HAS_PIN, String.valueOf(false)));
    }

    /**
     * Sets the help number.
     *
     * @param context the context
     * @param number the number
     */
    public static void setHelpNumber(Context context, String number) {
        getSecuredPreferences(context).put(HELP_NUMBER, number);
    }

    /**
     * Successfully rided.
     *
     * @param context the context
     */
    public static void successfullyRided(Context context) {
        // Read-modify-write: reads the current count, adds one and writes the sum back as text.
        // For example, stored "4" becomes "5". An unset count reads as 0, so the first call stores
        // "1". At Integer.MAX_VALUE the addition wraps to Integer.MIN_VALUE, and that negative
        // number is what gets stored.
        getSecuredPreferences(context).put(NUMBER_OF_TIMES_RIDED,
                String.valueOf(getNumberofTimesRided(context) + 1));
    }

    /**
     * Gets the numberof times rided.
     *
     * @param context the context
     * @return the numberof times rided
     */
    public static int getNumberofTimesRided(Context context) {
        // An unset count reads as 0. Stored text that is not a decimal int makes Integer.parseInt
        // throw NumberFormatException.
        return Integer.parseInt(getSecuredPreferences(context).getString(NUMBER_OF_TIMES_RIDED,
                String.valueOf(0)));
    }

    /**
     * Sets the rated the app.
     *
     * @param context the context
     * @param askedToRate the asked to rate
     */
    public static void setRatedTheApp(Context context, boolean askedToRate) {
        // The askedToRate argument is stored under RATED_THE_APP as "true" or "false".
        getSecuredPreferences(context).put(RATED_THE_APP, String.valueOf(askedToRate));
    }

    /**
     * Sets the login attempts.
     *
     * @param context the context
     * @param attempts the attempts
     */
    public static void setLoginAttempts(Context context, String attempts) {
        // The attempts value is stored as given. No parsing or range check happens here.
        getSecuredPreferences(context).put(LOGIN_ATTEMPTS, attempts);
    }

    /**
     * Sets the parker history overlay.
     *
     * @param context the context
     * @param showOverlay the show overlay
     */
    public static void setParkerHistoryOverlay(Context context, Boolean showOverlay) {
        // A null Boolean is stored as the text "null".
        getSecuredPreferences(context).put(SHOW_PARKER_HISTORY_OVERLAY, String.valueOf(showOverlay));
    }

    /**
     * Sets the access terms in app.
     *
     * @param context the context
     * @param accessTermsInApp the access terms in app
     */
    public static void setAccessTermsInApp(Context context, Boolean accessTermsInApp) {
        // The accessTermsInApp argument is stored under ACCESS_TERMS_IN_APP, and getAccessTermsInApp
        // reads it back.
        getSecuredPreferences(context).put(ACCESS_TERMS_IN_APP, String.valueOf(accessTermsInApp));
    }

    /**
     * Gets the access terms in app.
     *
     * @param context the context
     * @return the access terms in app
     */
    public static boolean getAccessTermsInApp(Context context) {
        return Boolean.valueOf(getSecuredPreferences(context).getString(ACCESS_TERMS_IN_APP,
                String.valueOf(false)));
    }

    /**
     * Sets the checks for email address.
     *
     * @param context the context
     * @param hasEmail the has email
     */
    public static void setHasEmailAddress(Context context, Boolean hasEmail) {
        // A null Boolean is stored as "null", which getHasEmailAddress reads back as false.
        getSecuredPreferences(context).put(HAS_EMAIL_ADDRESS, String.valueOf(hasEmail));
    }

    /**
     * Gets the checks for email address.
     *
     * @param context the context
     * @return the checks for email address
     */
    public static boolean getHasEmailAddress(Context context) {
        return Boolean.valueOf(getSecuredPreferences(context).getString(HAS_EMAIL_ADDRESS,
                String.valueOf(false)));
    }

    /**
     * Sets the send reminder.
     *
     * @param context the context
     * @param sendReminder the send reminder
     */
    public static void setSendReminder(Context context, Boolean sendReminder) {
        // The argument is stored under SEND_REMINDER.
        getSecuredPreferences(context).put(SEND_REMINDER, String.valueOf(sendReminder));
    }

    /**
     * Sets whether an email receipt is in progress or not.
     *
     * @param context the context
     * @param isInProgress the is in progress
     */
    public static void setIsEmailReceiptInProgress(Context context, Boolean isInProgress) {
        // A null Boolean is stored as "null", which getIsEmailReceiptInProgress reads back as
        // false.
        getSecuredPreferences(context).put(IS_EMAIL_RECEIPT_IN_PROGRESS,
                String.valueOf(isInProgress));
    }

    /**
     * Gets whether an email receipt is in progress or not.
     *
     * @param context the context
     * @return the is email receipt in progress
     */
    public static boolean getIsEmailReceiptInProgress(Context context) {
        return Boolean.valueOf(getSecuredPreferences(context).getString(IS_EMAIL_RECEIPT_IN_PROGRESS,
                String.valueOf(false)));
    }


    /**
     * Gets the facebook id.
     *
     * @param context the context
     * @return the facebook id
     */
    public static String getFacebookId(Context context) {
        // Returns an empty string rather than null when unset.
        return getSecuredPreferences(context).getString(FACEBOOK_ID, "");
    }

    /**
     * Gets the user latitude.
     *
     * @param context the context
     * @return the user latitude
     */
    public static String getUserLatitude(Context context) {
        // Latitude is kept as text and returns null when unset. Callers parse it themselves.
        return getSecuredPreferences(context).getString(USER_LATITUDE, null);
    }

    /**
     * Sets the user latitude.
     *
     * @param context the context
     * @param value the value
     */
    public static void setUserLatitude(Context context, String value) {
        getSecuredPreferences(context).put(USER_LATITUDE, value);
    }

    /**
     * Gets the user longitude.
     *
     * @param context the context
     * @return the user longitude
     */
    public static String getUserLongitude(Context context) {
        // Longitude is kept as text and returns null when unset.
        return getSecuredPreferences(context).getString(USER_LONGITUDE, null);
    }

    /**
     * Sets the user longitude.
     *
     * @param context the context
     * @param value the value
     */
    public static void setUserLongitude(Context context, String value) {
        getSecuredPreferences(context).put(USER_LONGITUDE, value);
    }

    /**
     * Gets the location accuracy.
     *
     * @param context the context
     * @return the location accuracy
     */
    public static String getLocationAccuracy(Context context) {
        // Accuracy is kept as text and returns null when unset.
        return getSecuredPreferences(context).getString(LOCATION_ACCURACY, null);
    }

    /**
     * Sets the location accuracy.
     *
     * @param context the context
     * @param value the value
     */
    public static void setLocationAccuracy(Context context, String value) {
        getSecuredPreferences(context).put(LOCATION_ACCURACY, value);
    }

    /**
     * Gets the gPS dialog shown.
     *
     * @param context the context
     * @return the gPS dialog shown
     */
    public static boolean getGPSDialogShown(Context context) {
        return Boolean.valueOf(getSecuredPreferences(context).getString(SHOW_GPS_ENABLE_DIALOG,
                String.valueOf(false)));
    }

    /**
     * Sets the gPS dialog shown.
     *
     * @param context the context
     * @param value the value
     */
    public static void setGPSDialogShown(Context context, Boolean value) {
        // A null Boolean is stored as "null", which getGPSDialogShown reads back as false.
        getSecuredPreferences(context).put(SHOW_GPS_ENABLE_DIALOG, String.valueOf(value));
    }

    /**
     * Gets the device identifier.
     *
     * @param context the context
     * @return the device identifier
     */
    public static String getDeviceIdentifier(Context context) {
        // Returns null until a device identifier has been stored.
        return getSecuredPreferences(context).getString(DEVICE_IDENTIFIER, null);
    }

    /**
     * Sets the device identifier.
     *
     * @param context the context
     * @param value the value
     */
    public static void setDeviceIdentifier(Context context, String value) {
        getSecuredPreferences(context).put(DEVICE_IDENTIFIER, value);
    }

    /**
     * Gets the in app language setting no default.
     *
     * @param context the context
     * @return the in app language setting no default
     */
    public static String getInAppLanguageSettingNoDefault(Context context) {
        // Returns an empty string rather than null when no language has been stored. No fallback
        // language is applied here.
        return getSecuredPreferences(context).getString(IN_APP_LANGUAGE_SETTING, "");
    }

    /**
     * Sets the in app language setting.
     *
     * @param context the context
     * @param value the value
     */
    public static void setInAppLanguageSetting(Context context, String value) {
        getSecuredPreferences(context).put(IN_APP_LANGUAGE_SETTING, value);
    }

    /**
     * Sets the iso code.
     *
     * @param context the context
     * @param value the value
     */
    public static void setCountryIsoCode(Context context, String value) {
        getSecuredPreferences(context).put(COUNTRY_ISO_CODE, value);
    }

    /**
     * Gets the iso code.
     *
     * @param context the context
     * @return the iso code
     */
    public static String getCountryIsoCode(Context context) {
        // Falls back to "US" when no country code has been stored.
        return getSecuredPreferences(context).getString(COUNTRY_ISO_CODE, "US");
    }


    /**
     * Sets the operator id.
     *
     * @param context the context
     * @param value the value
     */
    public static void setOperatorId(Context context, int value) {
        // Stored as decimal text. For example, 12 is stored as "12".
        getSecuredPreferences(context).put(OPERATOR_ID, String.valueOf(value));
    }

    /**
     * Gets the operator id.
     *
     * @param context the context
     * @return the operator id
     */
    public static int getOperatorId(Context context) {
        // Returns 0 when unset, so this getter cannot tell a stored 0 from no operator having been
        // set. Stored text that is not a decimal int makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getSecuredPreferences(context).getString(OPERATOR_ID,
                String.valueOf(0)));
    }

    /**
     * Gets the operator settings.
     *
     * @param context the context
     * @return the operator settings
     */
    public static String getOperatorSettings(Context context) {
        // Returns null until operator settings have been stored.
        return getSecuredPreferences(context).getString(OPERATOR_SETTINGS, null);
    }

    /**
     * Sets the operator settings.
     *
     * @param context the context
     * @param value the value
     */
    public static void setOperatorSettings(Context context, String value) {
        getSecuredPreferences(context).put(OPERATOR_SETTINGS, value);
    }


    /**
     * Sets the last activity time.
     *
     * @param context the context
     * @param value the value
     */
    public static void setLastActivityTime(Context context, String value) {
        getSecuredPreferences(context).put(LAST_ACTIVITY, value);
    }

    /**
     * Gets the server strings.
     *
     * @param context the context
     * @return the server strings
     */
    public static String getServerStrings(Context context) {
        // Returns null until server strings have been stored.
        return getSecuredPreferences(context).getString(SERVER_STRINGS, null);
    }

    /**
     * Sets the server strings.
     *
     * @param context the context
     * @param value the value
     */
    public static void setServerStrings(Context context, String value) {
        getSecuredPreferences(context).put(SERVER_STRINGS, value);
    }

    /**
     * Gets the server strings version.
     *
     * @param context the context
     * @return the server strings version
     */
    public static String getServerStringsVersion(Context context) {
        // Falls back to "0.0" when no version has been stored. The value stays a String and is not
        // parsed here.
        return getSecuredPreferences(context).getString(SERVER_STRINGS_VERSION, "0.0");
    }

    /**
     * Sets the server strings version.
     *
     * @param context the context
     * @param value the value
     */
    public static void setServerStringsVersion(Context context, String value) {
        getSecuredPreferences(context).put(SERVER_STRINGS_VERSION, value);
    }

    /**
     * Sets the default font.
     *
     * @param context the context
     * @param value the value
     */
    public static void setDefaultFont(Context context, String value) {
        getSecuredPreferences(context).put(DEFAULT_FONT, value);
    }

    /**
     * Gets the default font.
     *
     * @param context the context
     * @return the default font
     */
    public static String getDefaultFont(Context context) {
        // Falls back to a fixed file name when no font has been stored. The bold, heavy, light and
        // light condensed getters below follow the same pattern, each with its own fixed name.
        return getSecuredPreferences(context).getString(DEFAULT_FONT, "DEFAULT_FONT.otf");
    }

    /**
     * Sets the default font bold.
     *
     * @param context the context
     * @param value the value
     */
    public static void setDefaultFontBold(Context context, String value) {
        getSecuredPreferences(context).put(DEFAULT_FONT_BOLD, value);
    }

    /**
     * Gets the default font bold.
     *
     * @param context the context
     * @return the default font bold
     */
    public static String getDefaultFontBold(Context context) {
        return getSecuredPreferences(context).getString(DEFAULT_FONT_BOLD, "DEFAULT_FONT_BOLD.otf");
    }

    /**
     * Sets the default font heavy.
     *
     * @param context the context
     * @param value the value
     */
    public static void setDefaultFontHeavy(Context context, String value) {
        getSecuredPreferences(context).put(DEFAULT_FONT_HEAVY, value);
    }

    /**
     * Gets the default font heavy.
     *
     * @param context the context
     * @return the default font heavy
     */
    public static String getDefaultFontHeavy(Context context) {
        return getSecuredPreferences(context).getString(DEFAULT_FONT_HEAVY, "DEFAULT_FONT_HEAVY.otf");
    }

    /**
     * Sets the default font light.
     *
     * @param context the context
     * @param value the value
     */
    public static void setDefaultFontLight(Context context, String value) {
        getSecuredPreferences(context).put(DEFAULT_FONT_LIGHT, value);
    }

    /**
     * Gets the default font light.
     *
     * @param context the context
     * @return the default font light
     */
    public static String getDefaultFontLight(Context context) {
        return getSecuredPreferences(context).getString(DEFAULT_FONT_LIGHT, "DEFAULT_FONT_LIGHT.otf");
    }

    /**
     * Sets the default font light condensed.
     *
     * @param context the context
     * @param value the value
     */
    public static void setDefaultFontLightCondensed(Context context, String value) {
        getSecuredPreferences(context).put(DEFAULT_FONT_LIGHT_CONDENSED, value);
    }

    /**
     * Gets the default font light condensed.
     *
     * @param context the context
     * @return the default font light condensed
     */
    public static String getDefaultFontLightCondensed(Context context) {
        return getSecuredPreferences(context).getString(DEFAULT_FONT_LIGHT_CONDENSED, "DEFAULT_FONT_LIGHT_CONDENSED.otf");
    }

    /**
     * Sets the help font.
     *
     * @param context the context
     * @param value the value
     */
    public static void setHelpFont(Context context, String value) {
        getSecuredPreferences(context).put(HELP_FONT, value);
    }

    /**
     * Sets the title font.
     *
     * @param context the context
     * @param value the value
     */
    public static void setTitleFont(Context context, String value) {
        getSecuredPreferences(context).put(TITLE_FONT, value);
    }

    /**
     * Sets whether the user has Paypal Account or not.
     *
     * @param context the context
     * @param isAdded the value
     */
    public static void setPaypalAccountAdded(Context context, boolean isAdded) {
        // Stored as "true" or "false" under PAYPAL_ACCOUNT_ADDED.
        getSecuredPreferences(context).put(PAYPAL_ACCOUNT_ADDED, String.valueOf(isAdded));
    }

    /**
     * Enables or disables the reminder sound.
     *
     * @param context the context
     * @param enabled the enabled
     */
    public static void enableReminderSound(Context context, boolean enabled) {
        getSecuredPreferences(context).put(ENABLE_REMINDER_SOUND, String.valueOf(enabled));
    }

    /**
     * Checks if is enabled reminder sound.
     *
     * @param context the context
     * @return true, if is enabled reminder sound
     */
    public static boolean isEnabledReminderSound(Context context) {
        // Unlike the other flags in this class, this one defaults to true. The reminder sound
        // counts as enabled until false has been stored.
        return Boolean.valueOf(getSecuredPreferences(context).getString(ENABLE_REMINDER_SOUND,
                String.valueOf(true)));
    }

    /**
     * Sets the installation id.
     *
     * @param context the context
     * @param value the value
     */
    public static void setInstallationId(Context context, String value) {
        getSecuredPreferences(context).put(INSTALLATION_ID, value);
    }

    /**
     * Gets the installation id.
     *
     * @param context the context
     * @return the installation id
     */
    public static String getInstallationId(Context context) {
        // Returns an empty string rather than null when unset.
        return getSecuredPreferences(context).getString(INSTALLATION_ID, "");
    }

    /**
     * Sets the session id.
     *
     * @param context the context
     * @param value the value
     */
    public static void setSessionId(Context context, String value) {
        getSecuredPreferences(context).put(SESSION_ID, value);
    }

    /**
     * Gets the session id.
     *
     * @param context the context
     * @return the session id
     */
    public static String getSessionId(Context context) {
        // Returns an empty string rather than null when unset. This session id is separate from
        // the session key held by TransitApplication.
        return getSecuredPreferences(context).getString(SESSION_ID, "");
    }

    /**
     * Sets the side menu links.
     *
     * @param context the context
     * @param value the value
     */
    public static void setSideMenuLinks(Context context, String value) {
        getSecuredPreferences(context).put(SIDEMENU_LINKS, value);
    }

    /**
     * Gets the side menu links.
     *
     * @param context the context
     * @return the side menu links
     */
    public static String getSideMenuLinks(Context context) {
        // Returns an empty string rather than null when unset.
        return getSecuredPreferences(context).getString(SIDEMENU_LINKS, "");
    }

    /**
     * Sets the side menu deep links.
     *
     * @param context the context
     * @param value the value
     */
    public static void setSideMenuDeepLinks(Context context, String value) {
        getSecuredPreferences(context).put(SIDEMENU_DEEPLINKS, value);
    }

    /**
     * Gets the sidemenu deeplinks.
     *
     * @param context the context
     * @return the sidemenu deeplinks
     */
    public static String getSidemenuDeeplinks(Context context) {
        // Returns an empty string rather than null when unset.
        return getSecuredPreferences(context).getString(SIDEMENU_DEEPLINKS, "");
    }

    /**
     * Sets the terms accepted.
     *
     * @param context the context
     * @param value the value
     */
    public static void setTermsAccepted(Context context, boolean value) {
        getSecuredPreferences(context).put(TERMS_ACCEPTED, String.valueOf(value));
    }

    /**
     * Gets the terms accepted.
     *
     * @param context the context
     * @return the terms accepted
     */
    public static boolean getTermsAccepted(Context context) {
        // Reads false until setTermsAccepted(true) has been stored.
        return Boolean.valueOf(getSecuredPreferences(context).getString(TERMS_ACCEPTED,
                String.valueOf(false)));
    }

    /**
     * Stores the places search history.
     *
     * @param context the context
     * @param placesSearchJson the places search history as JSON
     */
    public static void setPlacesSearchHistory(Context context, String placesSearchJson) {
        getSecuredPreferences(context).put(PLACES_SEARCH_HISTORY, placesSearchJson);
    }

    /**
     * returns the stored places search history
     * @param context
     * @return the places search history, or null if none is stored
     */
    public static String getInfoFirstSearchHistory(Context context) {
        // Reads the same PLACES_SEARCH_HISTORY key that setPlacesSearchHistory writes, even though
        // the method name differs. Returns null when nothing has been stored.
        return getSecuredPreferences(context).getString(PLACES_SEARCH_HISTORY, null);
    }

    /**
     * Sets whether landing page was viewed or not
     * @param context
     * @param value
     */
    public static void setLandingPagePassed(Context context,Boolean value) {
        // A null Boolean is stored as "null", which getLandingPagePassed reads back as false.
        getSecuredPreferences(context).put(LANDING_PAGE_PASSED, String.valueOf(value));
    }

    /**
     * returns landing page was viewed or not
     * @param context
     * @return true if landing page was viewed else false
     */
    public static boolean getLandingPagePassed(Context context) {
        return Boolean.valueOf(getSecuredPreferences(context).getString(LANDING_PAGE_PASSED,
                String.valueOf(false)));
    }

    /**
     * Returns the url for Gravatar
     * @param context the context
     * @return gravatar url
     */
    public static String getGravatarUrl(Context context) {
        // Returns null until a URL has been stored.
        return getSecuredPreferences(context).getString(GRAVATAR_URL, null);
    }

    /**
     * Sets the gravatar url
     * @param context
     * @param url
     */
    public static void setGravatarUrl(Context context, String url) {
        getSecuredPreferences(context).put(GRAVATAR_URL, url);
    }

    /**
     * Gets the show splash status.
     *
     * @param context the context
     * @return the show status
     */
    public static String getShowSplashAlways(Context context) {
        // Returns the raw stored text, not a boolean, and returns null when unset. Callers decide
        // how to interpret the text.
        return getSecuredPreferences(context).getString(SHOW_SPLASH_ALWAYS, null);
    }

    /**
     * Sets the show splash status.
     *
     * @param context the context
     * @param value the value
     */
    public static void setShowSplashAlways(Context context, String value) {
        // Stored exactly as passed; no conversion to a boolean happens here.
        getSecuredPreferences(context).put(SHOW_SPLASH_ALWAYS, value);
    }
    
    /**
     * Sets the last difference between server time and device clock.
     *
     * @param context the context
     * @param value - the saved difference of server time and device time
     */
    public static void setLastClockDifference(Context context, long value) {
        // Stored as decimal text. For example, a difference of -1500 is stored as "-1500" and read
        // back as -1500L. The sign and unit are whatever the caller passes.
        getSecuredPreferences(context).put(LAST_CLOCK_DIFFERENCE, Long.toString(value));
    }

    /**
     * Returns previously saved difference of server clock and device clock
     *
     * @param context the context
     */
    public static long getLastClockDifference(Context context) {
        // An unset value reads as 0, meaning no correction. Stored text that is not a decimal long
        // makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(getSecuredPreferences(context).getString(LAST_CLOCK_DIFFERENCE, "0"));
    }

    /**
     * Set if the fare hint was shown to the user.
     * @param context
     * @param value
     */
    public static void setFareHintShown(Context context, Boolean value) {
        // A null Boolean is stored as "null", which getFareHintShown reads back as false.
        getSecuredPreferences(context).put(FARE_HINT_SHOWN, String.valueOf(value));
    }

    /**
     * Returns if the fare hint was shown to the user.
     * @param context
     * @return Returns if the fare hint was shown to the user.
     */
    public static boolean getFareHintShown(Context context) {
        // The literal "false" is the same default the other flag getters build with
        // String.valueOf(false).
        return Boolean.valueOf(getSecuredPreferences(context).getString(FARE_HINT_SHOWN, "false"));
    }
}
