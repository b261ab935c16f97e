/*
 * Holds one operator's app configuration: feature flags, billing and login switches, locale
 * values, URLs, timeouts and transit options. The JSON constructor reads each value from a server
 * JSONObject and falls back to the matching DEFAULT_ constant when the key is absent. The
 * no-argument constructor passes every default, in a fixed order, to the long positional
 * constructor, which only copies them into fields. After construction, callers read and change
 * values through plain getters and setters, and a few derived checks count how many options are
 * switched on. toString writes a subset of the fields back to JSON, with booleans as "1" or "0"
 * strings, and the nested Profile class turns a JSON text into lists of visible and required
 * profile field names.
 */
package com.branevia.mobile.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable and no method is synchronized, so an instance shared between threads needs
 * outside locking. Each field is first set by one of the three constructors and may later be
 * changed through its setter.
 */
public class OperatorSettings {
    /**
     * A null default: getDefaultState returns null when the JSON has no default_state key, and
     * always returns null after the no-argument constructor.
     */
    public static final String DEFAULT_STATE = null;
    public static final String DEFAULT_ZONE_DISPLAY = "number";  //"number" or "name".
    public static final Boolean DEFAULT_VEHICLES_ENABLED = true;
    public static int DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = 0;
    public static final Boolean DEFAULT_MAP_GROUPING_ENABLED = true;
    public static final Boolean DEFAULT_LPN_HELP_OVERLAY_ENABLED = false;

    public static final String PARENT_CHILD_ZONE_SELECTION = "dropdown_parent_child";
    public static final String NO_PARENT_RECENT_ZONES_TYPE = "no_parent";
    /**
     * Equal to the "name" option listed on DEFAULT_ZONE_DISPLAY. The only other option noted there
     * is the default, "number".
     */
    public static final String NAME_ZONE_DISPLAY = "name";
    /**
     * The URL, help-number and analytics-id defaults from here down are used by the JSON
     * constructor only when the key is missing. A key that is present but holds an empty string is
     * stored as the empty string, not replaced by the default.
     */
    public static final String DEFAULT_TERMS_URL = "http://acme.example/terms";
    public static final String DEFAULT_FAQ_URL = "http://acme.example/faq";
    public static final String DEFAULT_PRIVACY_URL = "http://acme.example/privacy-policy";
    public static final String DEFAULT_HOWTO_URL = "http://vimeo.com/37339465?";
    public static final String DEFAULT_APP_STORE_URL = "market://details?id=com.acme.mobile";
    public static final String DEFAULT_GOOGLE_ANALYTICS_ID = "YOUR_GOOGLE_ANALYTICS_ID";
    public static final String DEFAULT_HELP_NUMBER = "+15555550100";
    /**
     * Kept as an opaque comma-separated string. This class only stores it and returns it through
     * getMinimumVersion; it never splits or compares the parts.
     */
    public static final String DEFAULT_MINIMUM_VERSION = "1,0,0";
    /**
     * The after-warn timeout (60 s) and the warn timeout on the next line (240 s) are stored in
     * two separate fields. Neither is derived from the other.
     */
    public static final int DEFAULT_TIMEOUT_AFTER_WARN_IN_SECONDS = 60;
    public static final int DEFAULT_WARN_TIMEOUT_IN_SECONDS = 240;
    public static final String DEFAULT_ACCEPTED_CARD_TYPES = "";
    /**
     * These int billing flags default to -1. Every check in this class treats any value of zero or
     * below as off, so -1 and 0 behave the same in isOnlyOneValidPaymentMethod. toString writes
     * the raw number back unchanged.
     */
    public static final int DEFAULT_ZONE_CASH_ENABLED = -1;
    public static final int DEFAULT_CARD_BILLING_ENABLED = -1;
    public static final int DEFAULT_VALIDATION_BILLING_ENABLED = -1;
    public static final int DEFAULT_ZIP_ENABLED = 1;
    public static final boolean DEFAULT_SESSION_FIX_ENABLED = true;
    /**
     * 15 * 60 = 900 seconds. It is stored as a plain int and returned unchanged by
     * getChatSupportNoResponseTimeoutSecs.
     */
    public static final int DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = 15 * 60;
    public static final int DEFAULT_CARRIER_BILLING_ENABLED = -1;
    public static final boolean DEFAULT_FINDPARKING_ENABLED = true;
    public static final boolean DEFAULT_VALIDATION_ENABLED = true;
    public static final boolean DEFAULT_ELIGIBILITY_ENABLED = false;
    public static final boolean DEFAULT_DISPUTE_TICKET_ENABLED = false;
    public static final boolean DEFAULT_PAY_TICKET_ENABLED = false;
    public static final boolean DEFAULT_FB_LOGIN_ENABLED = true;
    public static final boolean DEFAULT_PHONE_LOGIN_ENABLED = true;
    public static final boolean DEFAULT_EMAIL_LOGIN_ENABLED = true;
    public static final boolean DEFAULT_ENABLE_CALL_SUPPORT = false;
    public static final String DEFAULT_COUNTRY_CODE = "US";
    public static final String DEFAULT_LANGUAGES_ENABLED = "en_US,es_US";
    public static final String DEFAULT_DEFAULT_LOCALE = "en_US";
    public static final String DEFAULT_CURRENCY_SYMBOL = "$";
    public static final String DEFAULT_CURRENCY_CODE = "USD";
    public static final boolean DEFAULT_LICENSEPLATE_STATE_ENABLED = true;
    public static final String DEFAULT_ZONE_INPUT_METHOD = "regular";
    public static final String DEFAULT_RECENT_ZONES_TYPE = "regular";
    public static final boolean DEFAULT_MOBILE_GPS_ENABLED = true;
    public static final boolean DEFAULT_FULL_BILLING_ADDRESS_ENABLED = false;
    public static final int DEFAULT_REMINDER_IN_MINUTES = 5;
    public static final boolean DEFAULT_SHOW_PARKER_COMP_TIME = false;
    public static final boolean DEFAULT_ENCLOSING_ZONE_ENABLED = false;
    /**
     * A 0 here means the paypalEnabled term in isOnlyOneValidPaymentMethod adds nothing unless the
     * JSON supplies a positive value.
     */
    public static final int DEFAULT_PAYPAL_ENABLED = 0;
    public static final int DEFAULT_SAVE_CARD_ENABLED = 1;
    public static final boolean DEFAULT_DRAW_SPACES = false;
    public static final boolean DEFAULT_DRAW_ZONES = true;
    public static final boolean DEFAULT_INFORMATIONAL_FLOW_ENABLED = false;
    public static final boolean DEFAULT_ADVERTISING_ENABLED = false;
    public static final boolean DEFAULT_PARKING_ENABLED = true;
    public static final boolean DEFAULT_TRANSIT_ENABLED = false;
    /**
     * The empty string is the fallback when transit_gtfs_db is absent. toString writes whatever
     * string is held under the same key.
     */
    public static final String DEFAULT_TRANSIT_GTFS_DB = "";
    public static final boolean DEFAULT_TRANSIT_METHOD_SCAN_ENABLED = true;
    public static final boolean DEFAULT_TRANSIT_METHOD_SKIPSCAN_ENABLED = true;
    public static final boolean DEFAULT_TRANSIT_METHOD_DIRECTIONS_ENABLED = true;
    public static final boolean DEFAULT_TRANSIT_METHOD_MAP_ENABLED = true;
    public static final String DEFAULT_TRANSIT_EXTERNAL_MAP_APP = "";
    public static final boolean DEFAULT_TRANSIT_DELAYED_SESSION_ENABLED = false;
    public static final boolean DEFAULT_TRANSIT_DELAYED_SESSION_DEFAULT_VALUE = false;
    public static final boolean DEFAULT_TRANSIT_QR_SHRINK = false;
    /**
     * Supplies countriesStateSelector in both the JSON constructor and the no-argument
     * constructor, as the fallback for the countriesInLPNentryStateSelect key.
     */
    public static final String DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT = "US";
    public static final String DEFAULT_COUNTRIES_STATE_SELECTOR = "US";
    public static final int DEFAULT_PARKING_MAP_SEARCH_BAR_ENABLED = 0;
    public static final int DEFAULT_ZONEWEB_VIEW = 0;
    public static final int DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED = 0;
    public static final int DEFAULT_CHAT_ENABLED = 0;
    public static final String DEFAULT_CHAT_SUPPORT_CHANNEL = "pp_chatsupport";
    public static final String DEFAULT_PUBNUB_PUBLISHKEY = "YOUR_PUBNUB_PUBLISH_KEY";
    public static final String DEFAULT_PUBNUB_SUBSCRIBEKEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    /**
     * Default for the name returned by getEncryptedParameterParamName. This class only stores the
     * name; it does no encryption itself.
     */
    public static final String DEFAULT_ENCRYPTED_PARAMETER_PARAM_NAME = "delta";
    public static final String DEFAULT_TRANSIT_RT_TRACK_SUB_PUBNUB = "";
    public static final String DEFAULT_TRANSIT_RT_TRACK_PUB_PUBNUB = "";
    public static final int DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = 0;
    public static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP = 0;
    public static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD =0;
    /**
     * Parsed by Profile in the no-argument constructor. With this text, show("lastname") is true,
     * requires("emailaddress") is true, and requires("firstname") is false because firstname is
     * visible but not required.
     */
    public static final String DEFAULT_PROFILE_SETTINGS = "{\"visible\":[\"firstname\",\"lastname\",\"emailaddress\"],\"required\":[\"emailaddress\"]}";
    public static final int DEFAULT_CVV_ENABLED = 1;
    public static final int DEFAULT_SINGLE_ZONE_NUMBER = 0;
    public static final String DEFAULT_TIMEZONE = "America/New_York";
    public static final int DEFAULT_CARD_SCAN_ENABLED = 1;
    public static final boolean DEFAULT_TRANSIT_SECURITY_APP_UUID_ENABLED = true;
    public static final boolean DEFAULT_BLUETOOTH_SESSION_ENABLED = false;
    public static final boolean DEFAULT_TRANSIT_QR_AUTHENTICATION_ENABLED = false;
    /**
     * Matches the fallback of 1 that the JSON constructor passes to optInt for
     * transit_enable_route_planner, so both paths default to true.
     */
    public static final boolean DEFAULT_TRANSIT_ROUTE_PLANNER_ENABLED = true;
    public static final int DEFAULT_HOTSPOT_OPERATORKEY = 0;
    public static final boolean DEFAULT_HOTSPOT_VALIDATION_ENABLED = false;
    /**
     * Fallback for websocketsUrl. It is stored as a string and never parsed or opened by this
     * class.
     */
    public static final String DEFAULT_WEBSOCKETS_URL = "ws://websockets.acme.example:8081";
    public static final int DEFAULT_TRANSIT_MAP_MENU_ITEM_ENABLED = 1;
    /**
     * A comma-separated pair kept as one string. It is returned as-is by getDefaultMapCoordinates
     * and is not parsed here.
     */
    public static final String DEFAULT_MAP_COORDINATES = "35.228958,-80.841586";
    /**
     * Stored verbatim in notificationSoundMP3 and returned by getNotificationSound. This class
     * gives the value no special handling.
     */
    public static final String DEFAULT_NOTIFICATION_SOUND_MP3 = "device_default";
    public static final boolean DEFAULT_ALWAYS_PLAY_REMINDER_SOUND = false;
    public static final int DEFAULT_TRANSIT_TICKET_HAS_MILLISECONDS = 0;
    public static final String DEFAULT_LOCALYTICS_KEY="YOUR_LOCALYTICS_KEY";
    public static final boolean DEFAULT_SHOW_SPLASH_ALWAYS = false;

    /**
     * Not a parameter of the long constructor. It is set by the JSON constructor through
     * setVehiclesEnabled, or later through that setter.
     */
    private boolean vehiclesEnabled;
    private boolean lpnHelpOverlayEnabled;
    /**
     * The billing-related flags below are ints rather than booleans. Values of 0 or less count as
     * disabled in isOnlyOneValidPaymentMethod, and toString writes the raw number back.
     */
    private int zonecashEnabled;
    private int cardBillingEnabled;
    private int carrierBillingEnabled;
    private int validationBillingEnabled;
    /**
     * The boolean fields below are read from JSON ints where only exactly 1 means true. Any other
     * number, such as 2 or -1, gives false rather than the default.
     */
    private boolean validationEnabled;
    private boolean isEligibilityEnabled;
    private boolean sessionFixEnabled;
    private boolean disputeTicketEnabled;
    private boolean payTicketEnabled;
    private boolean fbLoginEnabled;
    private boolean phoneLoginEnabled;
    private boolean emailLoginEnabled;
    private boolean enableCallSupport;
    private String countryCode;
    private String languagesEnabled;
    private String currencySymbol;
    private String currencyCode;
    private String timeZone;
    private boolean licenseStateEnabled;
    private String zoneInputMethod;
    private String zoneDisplayField;
    private String recentZonesType;
    private boolean gpsEnabled;
    private boolean findParkingEnabled;
    private boolean fullBillingaddressEnabled;
    private String howToURL;
    private String termsURL;
    private String faqURL;
    private String privacyURL;
    /**
     * Both timeouts are in seconds. They are read from keys with the same names as the fields, and
     * toString does not write them back.
     */
    private int clienttimeoutwarninseconds;
    private int clienttimeoutafterwarninseconds;
    /**
     * The raw comma-separated card list. getAcceptedCardTypes splits it on each call, and
     * getAcceptedCards returns it whole; both return null when this string is null or empty.
     */
    private String acceptedCardTypes;
    private boolean enclosingZoneEnabled;
    private String helpnumber;
  private String androidAppStoreURL;
    private String googleAnalyticsID;
    private String minimumVersion;
    private boolean drawSpaces;
    private boolean drawZones;
    private boolean informationalFlowEnabled;
  /**
   * Counted in its own tally in isOnlyOneValidPaymentMethod, but that tally is added to the
   * others, so it weighs the same as each billing flag.
   */
  private int paypalEnabled;
  private int chatEnabled;
  private String chatSupportChannel;
  private String pubnubPublishKey;
  private String pubnubSubscribeKey;
  private String localyticsKey;
  private String encryptedParameterParamName;
  /**
   * The timeout in seconds, 900 by default.
   */
  private int chatSupportNoResponseTimeoutInSecs;
  private boolean advertisingEnabled;
  private boolean parkingEnabled;
    private boolean transitEnabled;
  private String transitGtfsDb;
    private boolean transitMethodScanEnabled;
    private boolean transitMethodSkipscanEnabled;
    private boolean transitMethodDirectionsEnabled;
    private boolean transitMethodMapEnabled;
	private String transitExternalMapApp;
  private String countriesStateSelector;
  private boolean transitDelayedSessionEnabled;
  private boolean transitDelayedSessionDefaultValue;
  private boolean transitSecurityAppUuidEnabled;
  private boolean bluetoothSessionEnabled;
  private boolean transitQrAuthenticationEnabled;
  private boolean transitRoutePlannerEnabled;
  private boolean transitQRShrink;
  private int reminderTimeInMinutes;
    private boolean showParkerCompTime;
    /**
     * The three server strings stay null unless the JSON supplies production_server,
     * staging_server or development_server, or a setter is called. No constructor path gives them
     * a non-null default.
     */
    private String productionServer;
    private String stagingServer;
    private String developmentServer;
  /**
   * Public and reassigned by each constructor. It stays null only when the JSON constructor
   * receives a null object, and toString checks for that case.
   */
  public Profile profile;
  private int singleZoneNumber;
  /**
   * May be null, both from DEFAULT_STATE and when the JSON lacks default_state.
   */
  private String defaultState;

    private int cardScanEnabled;
  private boolean requireProfileMailingAddr;
  private boolean showProfileMailingAddr;
  private int transitMapMenuItemEnabled;
  /**
   * Read from zone_info_button_should_launch_activity as a raw int, defaulting to 0.
   */
  private int zoneInfoButtonShouldLaunchActivity;

  private int zipEnabled;
  private int cvvEnabled;
  private int saveCardEnabled;

  private int whitelabelZonecashOnlySignup;
  private int whitelabelZonecashOnlyPaymentMethod;
  private int whitelabelDisableCardFriendlyName;

  private boolean mapGroupingEnabled;
  private boolean hotspotvalidationEnabled;
  private int hotspotoperatorkey;
  /**
   * A raw int code, 0 by default. The class does not interpret the value.
   */
  private int zoneinfowebviewtype;
  private int validationMerchantListEnabled;
  private int parkingMapSearchBarEnabled;
  private String websocketsUrl;
  private boolean alwaysPlayReminderSound;
  private boolean showSplashAlways;

  private String defaultMapCoordinates;
  private String notificationSoundMP3;
  private int transitTicketHasMs;
  private String transitRtTrackSubPubnub;
  private String transitRtTrackPubPubnub;

  /**
   * Non-static inner class, so each Profile can only be created through an enclosing
   * OperatorSettings instance, as both constructors do with new Profile(...).
   */
  public class Profile{
      /**
       * Keeps the text exactly as passed, after the JSON constructor has unescaped quotes.
       * toString writes this text back under profileSettings, not the parsed lists.
       */
      public String settingsString;
      private ArrayList<String> visible;
      private ArrayList<String> required;



      /**
       * Both lists start empty before parsing, so show and requires never see null lists, even
       * when the text cannot be parsed.
       */
      public Profile(String settings){
          settingsString = settings;
          visible = new ArrayList<String>();
          required = new ArrayList<String>();
          try {
            // Throws for text that is not a JSON object. The JSON constructor passes an empty
            // string when profileSettings is absent; in that case the catch is reached, both lists
            // stay empty, and show returns false for every key.
            JSONObject jsonSettings = new JSONObject(settings);

            if(jsonSettings.has("visible")) {
              JSONArray visibleArray = jsonSettings.getJSONArray("visible");
              for(int i = 0; i < visibleArray.length(); i++)
                visible.add(visibleArray.get(i).toString());
            }
            // getJSONArray throws if "required" exists but is not an array. Any names already
            // added to visible are then kept, as the catch comment says.
            if(jsonSettings.has("required")) {
              JSONArray requiredArray = jsonSettings.getJSONArray("required");
              for(int i = 0; i < requiredArray.length(); i++)
                required.add(requiredArray.get(i).toString());
            }
          } catch (JSONException e) {
            //Leave visible and required as parsed so far.
            PLog.i("exception in creating profile object in OperatorSettings");
            // The message is logged and the exception is not rethrown, so a malformed profile
            // never stops the enclosing OperatorSettings constructor from finishing.
            PLog.i(e.getMessage());
          }

      }

      /**
       * Exact, case-sensitive match through ArrayList.contains, so "Firstname" does not match
       * "firstname". The result is boxed as a Boolean.
       */
      public Boolean show(String key){
          return visible.contains(key);
      }

      /**
       * A field counts as required only when it is also visible. For example, with required
       * ["phone"] and visible lacking "phone", this returns false.
       */
      public Boolean requires(String key){
          if(!show(key))
            return false;
          return required.contains(key);
      }
  }//end class Profile

	public String getHelpnumber() {
		return helpnumber;
	}

	public String getMinimumVersion() { return minimumVersion; }
  
	/**
	 * Any key that is present but holds the wrong type makes getInt throw JSONException, and the
	 * whole constructor fails. A null object skips every assignment, leaving Java defaults (false,
	 * 0, null) in all fields, including a null profile.
	 */
	public OperatorSettings(JSONObject jsonObj) throws JSONException {
    if(jsonObj != null) {
      // Each line follows the pattern has(key) ? get : default. has is also true for a JSON null
      // value, and getInt on that null throws rather than falling back to the default.
      zonecashEnabled = jsonObj.has("zonecashenabled") ? jsonObj.getInt("zonecashenabled") : DEFAULT_ZONE_CASH_ENABLED;
      cardBillingEnabled = jsonObj.has("cardbillingenabled") ? jsonObj.getInt("cardbillingenabled") : DEFAULT_CARD_BILLING_ENABLED;
      carrierBillingEnabled = jsonObj.has("carrierbillingenabled") ? jsonObj.getInt("carrierbillingenabled") : DEFAULT_CARRIER_BILLING_ENABLED;
      validationBillingEnabled = jsonObj.has("validationbillingenabled") ? jsonObj.getInt("validationbillingenabled") : DEFAULT_VALIDATION_BILLING_ENABLED;
      // Only an int exactly equal to 1 yields true. For example, "validationenabled": 2 gives
      // false, not DEFAULT_VALIDATION_ENABLED.
      validationEnabled = jsonObj.has("validationenabled") ? jsonObj.getInt("validationenabled") == 1 : DEFAULT_VALIDATION_ENABLED;
      // This fallback and several below are written as literals rather than DEFAULT_ constants.
      // They hold the same values as DEFAULT_ELIGIBILITY_ENABLED and the related constants, so
      // changing a constant alone does not change the JSON path.
      isEligibilityEnabled = jsonObj.has("eligibility_enabled") ? jsonObj.getInt("eligibility_enabled") == 1 : false;
      sessionFixEnabled = jsonObj.has("sessionfixenabled") ? jsonObj.getInt("sessionfixenabled") == 1 : DEFAULT_SESSION_FIX_ENABLED;
      disputeTicketEnabled = jsonObj.has("disputeticketenabled") ? jsonObj.getInt("disputeticketenabled") == 1 : false;
      payTicketEnabled = jsonObj.has("payticketenabled") ? jsonObj.getInt("payticketenabled") == 1 : false;
      fbLoginEnabled = jsonObj.has("fbloginenabled") ? jsonObj.getInt("fbloginenabled") == 1 : true;
      transitQRShrink = jsonObj.has("transit_qr_shrink") ? jsonObj.getInt("transit_qr_shrink") == 1 : DEFAULT_TRANSIT_QR_SHRINK;
      // The setters used here are plain assignments, so calling a setter and assigning the field
      // directly have the same effect.
      setPhoneLoginEnabled(jsonObj.has("phoneloginenabled") ? jsonObj.getInt("phoneloginenabled") == 1 : true);
      setEmailLoginEnabled(jsonObj.has("emailloginenabled") ? jsonObj.getInt("emailloginenabled") == 1 : true);
      setCallSupportEnabled(jsonObj.has("enable_call_support") ? jsonObj.getInt("enable_call_support") == 1 : false);
      setCountryCode(jsonObj.has("country_iso_code") ? jsonObj.getString("country_iso_code") : DEFAULT_COUNTRY_CODE);
      setLanguagesEnabled(jsonObj.has("languagesenabled") ? jsonObj.getString("languagesenabled") : DEFAULT_LANGUAGES_ENABLED);
      setCurrencySymbol(jsonObj.has("currency_symbol") ? jsonObj.getString("currency_symbol") : DEFAULT_CURRENCY_SYMBOL);
      setTimeZone(jsonObj.has("timezone") ? jsonObj.getString("timezone") : DEFAULT_TIMEZONE);
      currencyCode = jsonObj.has("currency_iso_code") ? jsonObj.getString("currency_iso_code") : DEFAULT_CURRENCY_CODE;
      licenseStateEnabled = jsonObj.has("licenseplatestateenabled") ? jsonObj.getInt("licenseplatestateenabled") == 1 : true;
      setZoneInputMethod(jsonObj.has("zoneinputmethod") ? jsonObj.getString("zoneinputmethod") : DEFAULT_ZONE_INPUT_METHOD);
      setZoneDisplayField(jsonObj.has("zonedisplayfield") ? jsonObj.getString("zonedisplayfield") : DEFAULT_ZONE_DISPLAY);
      setRecentZonesType(jsonObj.has("recentzonestype") ? jsonObj.getString("recentzonestype") : DEFAULT_RECENT_ZONES_TYPE);
      gpsEnabled = jsonObj.has("mobilegpsenabled") ? jsonObj.getInt("mobilegpsenabled") == 1 : true;
      findParkingEnabled = jsonObj.has("mobilefindparkingenabled") ? jsonObj.getInt("mobilefindparkingenabled") == 1 : true;
      fullBillingaddressEnabled = jsonObj.has("fullbillingaddressenabled") ? jsonObj.getInt("fullbillingaddressenabled") == 1 : false;
      howToURL = jsonObj.has("howtourl") ? jsonObj.getString("howtourl") : DEFAULT_HOWTO_URL;
      termsURL = jsonObj.has("termsurl") ? jsonObj.getString("termsurl") : DEFAULT_TERMS_URL;
      faqURL = jsonObj.has("faqurl") ? jsonObj.getString("faqurl") : DEFAULT_FAQ_URL;
      privacyURL = jsonObj.has("privacyurl") ? jsonObj.getString("privacyurl") : DEFAULT_PRIVACY_URL;
      androidAppStoreURL = jsonObj.has("androidappstoreurl") ? jsonObj.getString("androidappstoreurl") : DEFAULT_APP_STORE_URL;
      googleAnalyticsID = jsonObj.has("android_googleanalytics_id") ? jsonObj.getString("android_googleanalytics_id") : DEFAULT_GOOGLE_ANALYTICS_ID;

      // Read only here. The long constructor has no parameter for reminderTimeInMinutes.
      reminderTimeInMinutes = jsonObj.has("reminderinminutes") ? jsonObj.getInt("reminderinminutes") : DEFAULT_REMINDER_IN_MINUTES;

      setShowParkerCompTime(jsonObj.has("showparkercomptime") ? jsonObj.getInt("showparkercomptime") == 1 : DEFAULT_SHOW_PARKER_COMP_TIME);
      clienttimeoutwarninseconds = jsonObj.has("clienttimeoutwarninseconds") ? jsonObj.getInt("clienttimeoutwarninseconds") : DEFAULT_WARN_TIMEOUT_IN_SECONDS;
      clienttimeoutafterwarninseconds = jsonObj.has("clienttimeoutafterwarninseconds") ? jsonObj.getInt("clienttimeoutafterwarninseconds") : DEFAULT_TIMEOUT_AFTER_WARN_IN_SECONDS;
      enclosingZoneEnabled = jsonObj.has("enclosingzoneenabled") ? jsonObj.getInt("enclosingzoneenabled") == 1 : DEFAULT_ENCLOSING_ZONE_ENABLED;
      acceptedCardTypes = jsonObj.has("acceptedcardtypes") ? jsonObj.getString("acceptedcardtypes") : DEFAULT_ACCEPTED_CARD_TYPES;
      // No default constant exists for the servers, so a missing key stores null.
      productionServer = jsonObj.has("production_server") ? jsonObj.getString("production_server") : null;
      stagingServer = jsonObj.has("staging_server") ? jsonObj.getString("staging_server") : null;
      developmentServer = jsonObj.has("development_server") ? jsonObj.getString("development_server") : null;
      helpnumber = jsonObj.has("helpnumber") ? jsonObj.getString("helpnumber") : DEFAULT_HELP_NUMBER;
      minimumVersion = jsonObj.has("android_minversion") ? jsonObj.getString("android_minversion") : DEFAULT_MINIMUM_VERSION;
      paypalEnabled = jsonObj.has("paypalenabled") ? jsonObj.getInt("paypalenabled") : DEFAULT_PAYPAL_ENABLED;
      zipEnabled = jsonObj.has("mobilepay_zipenabled") ? jsonObj.getInt("mobilepay_zipenabled") : DEFAULT_ZIP_ENABLED;
      setCvvEnabled(jsonObj.has("mobilepay_cvvenabled") ? jsonObj.getInt("mobilepay_cvvenabled") : DEFAULT_CVV_ENABLED);
      setSaveCardEnabled(jsonObj.has("mobilepay_savecard") ? jsonObj.getInt("mobilepay_savecard") : DEFAULT_SAVE_CARD_ENABLED);
      setCardScanEnabled(jsonObj.has("card_scan_enabled") ? jsonObj.getInt("card_scan_enabled") : DEFAULT_CARD_SCAN_ENABLED);
      setTransitMapMenuItemEnabled(jsonObj.has("transit_map_menu_item_enabled") ? jsonObj.getInt("transit_map_menu_item_enabled") : DEFAULT_TRANSIT_MAP_MENU_ITEM_ENABLED);
        setZoneInfoButtonShouldLaunchActivity(jsonObj.has("zone_info_button_should_launch_activity") ? jsonObj.getInt("zone_info_button_should_launch_activity") : DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY);
      setDrawSpaces(jsonObj.has("drawspaces") ? jsonObj.getInt("drawspaces") == 1 : DEFAULT_DRAW_SPACES);
      setVehiclesEnabled(jsonObj.has("vehicles_enabled") ? jsonObj.getInt("vehicles_enabled") == 1 : DEFAULT_VEHICLES_ENABLED);
      setDrawZones(jsonObj.has("drawzones") ? jsonObj.getInt("drawzones") == 1 : DEFAULT_DRAW_ZONES);
      setInformationalFlowEnabled(jsonObj.has("informational_flow_enabled") ? jsonObj.getInt("informational_flow_enabled") == 1 : DEFAULT_INFORMATIONAL_FLOW_ENABLED);

      whitelabelZonecashOnlySignup = jsonObj.has("whitelabel_zonecash_only_signup") ? jsonObj.getInt("whitelabel_zonecash_only_signup") : DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP;
      whitelabelZonecashOnlyPaymentMethod = jsonObj.has("whitelabel_zonecash_only_payment_method") ? jsonObj.getInt("whitelabel_zonecash_only_payment_method") : DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD;
      whitelabelDisableCardFriendlyName = jsonObj.has("whitelabel_disable_card_friendly_name") ? jsonObj.getInt("whitelabel_disable_card_friendly_name") : DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME;

      setAdvertisingEnabled(jsonObj.has("advertising_enabled") ? jsonObj.getInt("advertising_enabled") == 1 : DEFAULT_ADVERTISING_ENABLED);
      setParkingEnabled(jsonObj.has("parking_enabled") ? jsonObj.getInt("parking_enabled") == 1 : DEFAULT_PARKING_ENABLED);
      setTransitEnabled(jsonObj.has("transit_enabled") ? jsonObj.getInt("transit_enabled") == 1 : DEFAULT_TRANSIT_ENABLED);
      setTransitGtfsDb(jsonObj.has("transit_gtfs_db") ? jsonObj.getString("transit_gtfs_db") : DEFAULT_TRANSIT_GTFS_DB);
      setTransitMethodScanEnabled(jsonObj.has("transit_method_scan_enabled") ? jsonObj.getInt("transit_method_scan_enabled") == 1 : DEFAULT_TRANSIT_METHOD_SCAN_ENABLED);
      setTransitMethodSkipscanEnabled(jsonObj.has("transit_method_skipscan_enabled") ? jsonObj.getInt("transit_method_skipscan_enabled") == 1 : DEFAULT_TRANSIT_METHOD_SKIPSCAN_ENABLED);
      setTransitMethodDirectionsEnabled(jsonObj.has("transit_method_directions_enabled") ? jsonObj.getInt("transit_method_directions_enabled") == 1 : DEFAULT_TRANSIT_METHOD_DIRECTIONS_ENABLED);
      setTransitMethodMapEnabled(jsonObj.has("transit_method_map_enabled") ? jsonObj.getInt("transit_method_map_enabled") == 1 : DEFAULT_TRANSIT_METHOD_MAP_ENABLED);
      setTransitExternalMapApp(jsonObj.has("transit_external_map_app_android") ? jsonObj.getString("transit_external_map_app_android") : DEFAULT_TRANSIT_EXTERNAL_MAP_APP);
      setTransitDelayedSessionEnabled(jsonObj.has("transit_delayed_session_enabled") ? jsonObj.getInt("transit_delayed_session_enabled") == 1 : DEFAULT_TRANSIT_DELAYED_SESSION_ENABLED);
      setTransitDelayedSessionDefaultValue(jsonObj.has("transit_delayed_session_default_value") ? jsonObj.getInt("transit_delayed_session_default_value") == 1 : DEFAULT_TRANSIT_DELAYED_SESSION_DEFAULT_VALUE);
      setTransitSecurityAppUuidEnabled(jsonObj.has("transit_security_app_uuid_enabled") ? jsonObj.getInt("transit_security_app_uuid_enabled") == 1 : DEFAULT_TRANSIT_SECURITY_APP_UUID_ENABLED);
      setBluetoothSessionEnabled(jsonObj.has("transit_bluetooth_session_enabled") ? jsonObj.getInt("transit_bluetooth_session_enabled") == 1 : DEFAULT_BLUETOOTH_SESSION_ENABLED);
      setTransitQrAuthenticationEnabled(jsonObj.has("transit_qr_authentication_enabled") ? jsonObj.getInt("transit_qr_authentication_enabled") == 1 : DEFAULT_TRANSIT_QR_AUTHENTICATION_ENABLED);
      // optInt returns the fallback 1 when the key is absent or not numeric, and it never throws.
      // A numeric string such as "0" is parsed and gives false.
      setTransitRoutePlannerEnabled(jsonObj.optInt("transit_enable_route_planner", 1) == 1);
      countriesStateSelector = jsonObj.has("countriesInLPNentryStateSelect") ? jsonObj.getString("countriesInLPNentryStateSelect") : DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT;
      parkingMapSearchBarEnabled = jsonObj.has("parking_map_search_bar_enabled") ? jsonObj.getInt("parking_map_search_bar_enabled") : DEFAULT_PARKING_MAP_SEARCH_BAR_ENABLED;
      if (jsonObj.has("profileSettings")) {
        // The Java literal "\\\"" is a backslash followed by a quote, so the escaped quotes in
        // {\"visible\":[...]} become plain quotes, giving {"visible":[...]} before Profile parses
        // the text.
        String profileSettings = jsonObj.getString("profileSettings").replace("\\\"", "\"");
        profile = new Profile(profileSettings);
      }else
        profile = new Profile("");

        singleZoneNumber = jsonObj.has("single_zone_number") ? jsonObj.getInt("single_zone_number") : DEFAULT_SINGLE_ZONE_NUMBER;
        defaultState = jsonObj.has("default_state") ? jsonObj.getString("default_state") : DEFAULT_STATE;
        // Stored as a raw int from zoneinfowebviewtype, falling back to DEFAULT_ZONEWEB_VIEW (0).
        zoneinfowebviewtype = jsonObj.has("zoneinfowebviewtype") ? jsonObj.getInt("zoneinfowebviewtype") : DEFAULT_ZONEWEB_VIEW;
        setLpnHelpOverlayEnabled(jsonObj.has("lpn_help_overlay_enabled") ? jsonObj.getInt("lpn_help_overlay_enabled") == 1 : DEFAULT_LPN_HELP_OVERLAY_ENABLED);
        setMapGroupingEnabled(jsonObj.has("findparking_map_grouping") ? jsonObj.getInt("findparking_map_grouping") == 1 : DEFAULT_MAP_GROUPING_ENABLED);
        setWebsocketsUrl(jsonObj.has("websockets_url") ? jsonObj.getString("websockets_url") : DEFAULT_WEBSOCKETS_URL);
        setHotSpotValidationEnabled(jsonObj.has("hotspot_validaiton_enabled") ? jsonObj.getInt("hotspot_validaiton_enabled") == 1 : DEFAULT_HOTSPOT_VALIDATION_ENABLED);
        setHotSpotOperatorKey(jsonObj.has("hotspot_operatorkey") ? jsonObj.getInt("hotspot_operatorkey") : DEFAULT_HOTSPOT_OPERATORKEY);
        setValidationMerchantListEnabled(jsonObj.has("validation_merchant_list_enabled") ? jsonObj.getInt("validation_merchant_list_enabled") : DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED );

        chatEnabled = jsonObj.has("chatenabled") ? jsonObj.getInt("chatenabled") : DEFAULT_CHAT_ENABLED;
        chatSupportChannel = jsonObj.has("chatsupport_default_channel") ? jsonObj.getString("chatsupport_default_channel") : DEFAULT_CHAT_SUPPORT_CHANNEL;
        pubnubPublishKey = jsonObj.has("pubnub_publishkey") ? jsonObj.getString("pubnub_publishkey") : DEFAULT_PUBNUB_PUBLISHKEY;
        pubnubSubscribeKey = jsonObj.has("pubnub_subscribekey") ? jsonObj.getString("pubnub_subscribekey") : DEFAULT_PUBNUB_SUBSCRIBEKEY;
        encryptedParameterParamName = jsonObj.has("encrypted_parameter_param_name") ? jsonObj.getString("encrypted_parameter_param_name") : DEFAULT_ENCRYPTED_PARAMETER_PARAM_NAME;
        // The timeout is in seconds; 900 is used when the key is missing.
        chatSupportNoResponseTimeoutInSecs = jsonObj.has("chat_support_noresponse_timeout_in_secs") ? jsonObj.getInt("chat_support_noresponse_timeout_in_secs") : DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS;

        alwaysPlayReminderSound = jsonObj.has("always_play_reminder_sound") ? (jsonObj.getInt("always_play_reminder_sound") == 1) : DEFAULT_ALWAYS_PLAY_REMINDER_SOUND;
        notificationSoundMP3 = jsonObj.has("notification_sound_mp3") ? jsonObj.getString("notification_sound_mp3") : DEFAULT_NOTIFICATION_SOUND_MP3;
        defaultMapCoordinates = jsonObj.has("default_map_coordinates") ? jsonObj.getString("default_map_coordinates") : DEFAULT_MAP_COORDINATES;

        transitTicketHasMs = jsonObj.has("transit_ticket_has_ms") ? jsonObj.getInt("transit_ticket_has_ms") : DEFAULT_TRANSIT_TICKET_HAS_MILLISECONDS;
        transitRtTrackSubPubnub = jsonObj.has("transit_rt_track_sub_pubnub") ? jsonObj.getString("transit_rt_track_sub_pubnub") : DEFAULT_TRANSIT_RT_TRACK_SUB_PUBNUB;
        transitRtTrackPubPubnub = jsonObj.has("transit_rt_track_pub_pubnub") ? jsonObj.getString("transit_rt_track_pub_pubnub") : DEFAULT_TRANSIT_RT_TRACK_PUB_PUBNUB;
        localyticsKey = jsonObj.has("tracking_localytics_key") ? jsonObj.getString("tracking_localytics_key") : DEFAULT_LOCALYTICS_KEY;

        // has guards the key, and optInt returns 0 for a value that is not numeric. A malformed
        // value therefore gives false instead of throwing, unlike the getInt reads above.
        showSplashAlways = jsonObj.has("show_splash_always") ? (jsonObj.optInt("show_splash_always", 0) == 1) : DEFAULT_SHOW_SPLASH_ALWAYS;

    }
  }

  /**
   * Copies every argument into its field in the order given. Several adjacent parameters share a
   * type, so the compiler cannot catch a swapped pair. defaultProfileSettings is the only argument
   * that is transformed: it is parsed into a new Profile.
   */
  public OperatorSettings(int zoneCashEnabled, int cardBillingEnabled, int carrierBillingEnabled, int validationBillingEnabled, boolean validationEnabled,
                          boolean isEligibilityEnabled, boolean sessionFixEnabled, boolean disputeTicketEnabled,
			boolean payTicketEnabled, boolean fbLoginEnabled, boolean phoneLoginEnabled, boolean emailLoginEnabled, boolean enableCallSupport,
  		String countryCode, String languagesEnabled, String currencySymbol, String currencyCode,
  		String timeZone, boolean licenseStateEnabled, String zoneInputMethod, String zoneDisplayField,
  		String recentZonesType, boolean gpsEnabled, boolean findParkingEnabled, boolean fullBillingaddressEnabled,
                          String howToURL, String termsURL,	String faqURL, String privacyURL, boolean showParkerCompTime,
  		int clienttimeoutwarninseconds, int clienttimeoutafterwarninseconds, String acceptedcardtypes,
                          boolean enclosingZoneEnabled, String helpnumber, String androidAppStoreURL, String googleAnalyticsID,
                          String minimumVersion, int paypalEnabled, boolean drawSpaces, boolean drawZones, boolean informationalFlowEnabled, boolean advertisingEnabled, boolean parkingEnabled,
                          boolean transitEnabled, String transitGtfsDb, boolean transitMethodScanEnabled, boolean transitMethodSkipscanEnabled,
                          boolean transitMethodDirectionsEnabled, boolean transitMethodMapEnabled, String transitExternalMapApp, String countriesStateSelector,
                          boolean transitDelayedSessionEnabled, boolean transitDelayedSessionDefaultValue, boolean transitSecurityAppUuidEnabled,
                          boolean bluetoothSessionEnabled, boolean transitQrAuthenticationEnabled, boolean transitRoutePlannerEnabled,
                          String defaultProfileSettings, int singleZoneNumber, int mobile_zipenabled, int mobile_cvvenabled, String defaultstate,
                          int zoneinfowebviewtype, boolean mapgroupingenabled, String websocketsUrl, boolean hotspotvalidationenabled, int hotspotoperatorkey,
                          int validationMerchantListEnabled, int whitelabelZonecashOnlyPaymentMethod, int whitelabelDisableCardFriendlyName,
                          int chatEnabled, String chatSupportDefaultChannel, String default_pubnub_publishkey, String default_pubnub_subscribekey, String default_localytics_key,
                          String default_encrypted_parameter_param_name, int default_chat_support_noresponse_timeout_secs, boolean alwaysPlayReminderSound, String default_notification_sound_mp3,
                          boolean showSplashAlways) {
    super();

    this.zonecashEnabled = zoneCashEnabled;
    this.cardBillingEnabled = cardBillingEnabled;
    this.carrierBillingEnabled = carrierBillingEnabled;
    this.validationBillingEnabled = validationBillingEnabled;
    this.validationEnabled = validationEnabled;
    this.isEligibilityEnabled = isEligibilityEnabled;
	  this.sessionFixEnabled = sessionFixEnabled;
    this.disputeTicketEnabled = disputeTicketEnabled;
    this.payTicketEnabled = payTicketEnabled;
    this.fbLoginEnabled = fbLoginEnabled;
      this.phoneLoginEnabled = phoneLoginEnabled;
      this.emailLoginEnabled = emailLoginEnabled;
      this.enableCallSupport = enableCallSupport;
    this.countryCode = countryCode;
    this.languagesEnabled = languagesEnabled;
    this.currencySymbol = currencySymbol;
    this.currencyCode = currencyCode;
    this.timeZone=timeZone;
    this.licenseStateEnabled=licenseStateEnabled;
    this.zoneInputMethod=zoneInputMethod;
    this.zoneDisplayField=zoneDisplayField;
    this.recentZonesType=recentZonesType;
    this.gpsEnabled=gpsEnabled;
    this.findParkingEnabled=findParkingEnabled;
    this.fullBillingaddressEnabled=fullBillingaddressEnabled;
    this.howToURL=howToURL;
    this.termsURL=termsURL;
	  this.faqURL=faqURL;
    this.privacyURL=privacyURL;
    // Setters and direct assignments are mixed in this constructor; every setter used is a plain
    // assignment, so the result is the same either way.
    this.setShowParkerCompTime(showParkerCompTime);
    this.clienttimeoutwarninseconds=clienttimeoutwarninseconds;
    this.clienttimeoutafterwarninseconds=clienttimeoutafterwarninseconds;
    this.acceptedCardTypes=acceptedcardtypes;
    this.enclosingZoneEnabled=enclosingZoneEnabled;
    this.helpnumber = helpnumber;
    this.androidAppStoreURL = androidAppStoreURL;
    this.googleAnalyticsID = googleAnalyticsID;
    this.minimumVersion = minimumVersion;
    this.paypalEnabled = paypalEnabled;
    this.setDrawSpaces(drawSpaces);
    this.setDrawZones(drawZones);
    this.setInformationalFlowEnabled(informationalFlowEnabled);

    this.chatEnabled = chatEnabled;
    this.chatSupportChannel = chatSupportDefaultChannel;
    this.pubnubPublishKey = default_pubnub_publishkey;
    this.pubnubSubscribeKey = default_pubnub_subscribekey;
    this.localyticsKey = default_localytics_key;
    this.encryptedParameterParamName = default_encrypted_parameter_param_name;
    this.chatSupportNoResponseTimeoutInSecs = default_chat_support_noresponse_timeout_secs;

    this.notificationSoundMP3 = default_notification_sound_mp3;

    this.setAdvertisingEnabled(advertisingEnabled);
    this.setParkingEnabled(parkingEnabled);
    this.setTransitEnabled(transitEnabled);
    this.setTransitGtfsDb(transitGtfsDb);
    this.setTransitMethodScanEnabled(transitMethodScanEnabled);
    this.setTransitMethodSkipscanEnabled(transitMethodSkipscanEnabled);
    this.setTransitMethodDirectionsEnabled(transitMethodDirectionsEnabled);
    this.setTransitMethodMapEnabled(transitMethodMapEnabled);
    this.setTransitExternalMapApp(transitExternalMapApp);
	  this.setTransitDelayedSessionEnabled(transitDelayedSessionEnabled);
	  this.setTransitDelayedSessionDefaultValue(transitDelayedSessionDefaultValue);
      this.setTransitSecurityAppUuidEnabled(transitSecurityAppUuidEnabled);
      this.setBluetoothSessionEnabled(bluetoothSessionEnabled);
      this.setTransitQrAuthenticationEnabled(transitQrAuthenticationEnabled);
    this.setTransitRoutePlannerEnabled(transitRoutePlannerEnabled);
	  this.countriesStateSelector = countriesStateSelector;
    // Parsing happens here, so profile reflects defaultProfileSettings from the moment
    // construction ends. A text that is not a JSON object leaves both lists empty.
    this.profile = new Profile(defaultProfileSettings);

    this.singleZoneNumber = singleZoneNumber;
      this.zipEnabled = mobile_zipenabled;
      this.cvvEnabled = mobile_cvvenabled;
      this.defaultState = defaultstate;
    this.zoneinfowebviewtype = zoneinfowebviewtype;
    this.mapGroupingEnabled = mapgroupingenabled;
    this.hotspotvalidationEnabled = hotspotvalidationenabled;
    this.hotspotoperatorkey = hotspotoperatorkey;
      this.validationMerchantListEnabled = validationMerchantListEnabled;

      this.whitelabelZonecashOnlyPaymentMethod = whitelabelZonecashOnlyPaymentMethod;
      this.whitelabelDisableCardFriendlyName = whitelabelDisableCardFriendlyName;
      this.websocketsUrl = websocketsUrl;

      this.alwaysPlayReminderSound = alwaysPlayReminderSound;

      this.showSplashAlways = showSplashAlways;
  }

  /**
   * Delegates to the long constructor, so each field that constructor covers equals its DEFAULT_
   * constant afterwards, and DEFAULT_PROFILE_SETTINGS is parsed into profile.
   */
  public OperatorSettings() {
    // Arguments are positional, and many neighbours share a type, so a swapped pair still
    // compiles. Keep this list in the exact order of the long constructor's parameters.
    this(
		DEFAULT_ZONE_CASH_ENABLED,
		DEFAULT_CARD_BILLING_ENABLED,
		DEFAULT_CARRIER_BILLING_ENABLED,
		DEFAULT_VALIDATION_BILLING_ENABLED,
		DEFAULT_VALIDATION_ENABLED,
		DEFAULT_ELIGIBILITY_ENABLED,
		DEFAULT_SESSION_FIX_ENABLED,
		DEFAULT_DISPUTE_TICKET_ENABLED,
		DEFAULT_PAY_TICKET_ENABLED,
		DEFAULT_FB_LOGIN_ENABLED,
        DEFAULT_PHONE_LOGIN_ENABLED,
        DEFAULT_EMAIL_LOGIN_ENABLED,
        DEFAULT_ENABLE_CALL_SUPPORT,
		DEFAULT_COUNTRY_CODE,
		DEFAULT_LANGUAGES_ENABLED,
        DEFAULT_CURRENCY_SYMBOL,
		DEFAULT_CURRENCY_CODE,
		DEFAULT_TIMEZONE,
		DEFAULT_LICENSEPLATE_STATE_ENABLED,
		DEFAULT_ZONE_INPUT_METHOD,
		DEFAULT_ZONE_DISPLAY,
        DEFAULT_RECENT_ZONES_TYPE,
		DEFAULT_MOBILE_GPS_ENABLED,
		DEFAULT_FINDPARKING_ENABLED,
		DEFAULT_FULL_BILLING_ADDRESS_ENABLED,
		DEFAULT_HOWTO_URL,
      DEFAULT_TERMS_URL,
	  DEFAULT_FAQ_URL,
        DEFAULT_PRIVACY_URL,
		DEFAULT_SHOW_PARKER_COMP_TIME,
		DEFAULT_WARN_TIMEOUT_IN_SECONDS,
		DEFAULT_TIMEOUT_AFTER_WARN_IN_SECONDS,
	 	DEFAULT_ACCEPTED_CARD_TYPES,
		DEFAULT_ENCLOSING_ZONE_ENABLED,
		DEFAULT_HELP_NUMBER,
      DEFAULT_APP_STORE_URL,
		DEFAULT_GOOGLE_ANALYTICS_ID,
		DEFAULT_MINIMUM_VERSION,
		DEFAULT_PAYPAL_ENABLED,
		DEFAULT_DRAW_SPACES,
        DEFAULT_DRAW_ZONES,
        DEFAULT_INFORMATIONAL_FLOW_ENABLED,
		DEFAULT_ADVERTISING_ENABLED,
	  DEFAULT_PARKING_ENABLED,
	      DEFAULT_TRANSIT_ENABLED,
          DEFAULT_TRANSIT_GTFS_DB,
          DEFAULT_TRANSIT_METHOD_SCAN_ENABLED,
          DEFAULT_TRANSIT_METHOD_SKIPSCAN_ENABLED,
          DEFAULT_TRANSIT_METHOD_DIRECTIONS_ENABLED,
          DEFAULT_TRANSIT_METHOD_MAP_ENABLED,
          DEFAULT_TRANSIT_EXTERNAL_MAP_APP,
          DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT,
		  DEFAULT_TRANSIT_DELAYED_SESSION_ENABLED,
		  DEFAULT_TRANSIT_DELAYED_SESSION_DEFAULT_VALUE,
          DEFAULT_TRANSIT_SECURITY_APP_UUID_ENABLED,
          DEFAULT_BLUETOOTH_SESSION_ENABLED,
          DEFAULT_TRANSIT_QR_AUTHENTICATION_ENABLED,
          DEFAULT_TRANSIT_ROUTE_PLANNER_ENABLED,
          DEFAULT_PROFILE_SETTINGS,
          DEFAULT_SINGLE_ZONE_NUMBER,
          DEFAULT_ZIP_ENABLED,
          DEFAULT_CVV_ENABLED,
          DEFAULT_STATE,
          DEFAULT_ZONEWEB_VIEW,
      DEFAULT_MAP_GROUPING_ENABLED,
      DEFAULT_WEBSOCKETS_URL,
      DEFAULT_HOTSPOT_VALIDATION_ENABLED,
      DEFAULT_HOTSPOT_OPERATORKEY,
          DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED,
          DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD,
          DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME,
      DEFAULT_CHAT_ENABLED,
      DEFAULT_CHAT_SUPPORT_CHANNEL,
      DEFAULT_PUBNUB_PUBLISHKEY,
      DEFAULT_PUBNUB_SUBSCRIBEKEY,
      DEFAULT_LOCALYTICS_KEY,
      DEFAULT_ENCRYPTED_PARAMETER_PARAM_NAME,
      DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS,
      DEFAULT_ALWAYS_PLAY_REMINDER_SOUND,
      DEFAULT_NOTIFICATION_SOUND_MP3,
      DEFAULT_SHOW_SPLASH_ALWAYS
             );
	  

  }

    /**
     * Only the keys put here survive a round trip through the JSON constructor; every other
     * setting returns to its DEFAULT_ value when the string is parsed again. If put throws, the
     * catch logs the error and the keys added so far are still returned.
     */
    @Override
    public String toString() {
        JSONObject settings = new JSONObject();
        try {
            // Booleans are written as the strings "1" and "0". The JSON constructor reads them
            // back with getInt, which converts numeric strings, so "1" becomes true again.
            settings.put("vehicles_enabled", vehiclesEnabled ? "1" : "0");
            settings.put("lpn_help_overlay_enabled", lpnHelpOverlayEnabled ? "1" : "0");
            // Int flags are written as raw numbers, so -1 and 0 are kept distinct even though
            // isOnlyOneValidPaymentMethod treats both as off.
            settings.put("zonecashenabled", zonecashEnabled);
            settings.put("cardbillingenabled",cardBillingEnabled);
            settings.put("carrierbillingenabled",carrierBillingEnabled);
            settings.put("validationbillingenabled",validationBillingEnabled);
            settings.put("validationenabled",validationEnabled ? "1" : "0");
            settings.put("eligibility_enabled", isEligibilityEnabled ? "1" : "0");
            settings.put("sessionfixenabled", sessionFixEnabled ? "1" : "0");
            settings.put("disputeticketenabled", disputeTicketEnabled ? "1" : "0");
            settings.put("payticketenabled", payTicketEnabled ? "1" : "0");
            settings.put("fbloginenabled", fbLoginEnabled ? "1" : "0");
            settings.put("phoneloginenabled", phoneLoginEnabled ? "1" : "0");
            settings.put("emailloginenabled", emailLoginEnabled ? "1" : "0");
            // Strings are written as held. A null value makes put remove the key rather than store
            // a JSON null, so a reparse falls back to the default.
            settings.put("country_iso_code",countryCode);
            settings.put("languagesenabled",languagesEnabled);
            settings.put("currency_iso_code",currencyCode);
            settings.put("licenseplatestateenabled",licenseStateEnabled ? "1" : "0");
            settings.put("zoneinputmethod",zoneInputMethod);
            settings.put("zonedisplayfield",zoneDisplayField);
            settings.put("recentzonestype",recentZonesType);
            settings.put("mobilegpsenabled",gpsEnabled ? "1" : "0");
            settings.put("mobilefindparkingenabled",findParkingEnabled ? "1" : "0");
            settings.put("enclosingzoneenabled",enclosingZoneEnabled ? "1" : "0");
            settings.put("drawspaces",drawSpaces ? "1" : "0");
            settings.put("drawzones", drawZones ? "1" : "0");
            settings.put("informational_flow_enabled", informationalFlowEnabled ? "1" : "0");
            settings.put("advertising_enabled", advertisingEnabled ? "1" : "0");
            settings.put("parking_enabled", parkingEnabled ? "1" : "0");
            settings.put("transit_enabled", transitEnabled ? "1" : "0");
            settings.put("transit_gtfs_db", transitGtfsDb);
            settings.put("transit_method_scan_enabled", transitMethodScanEnabled ? "1" : "0");
            settings.put("transit_method_skipscan_enabled", transitMethodSkipscanEnabled ? "1" : "0");
            settings.put("transit_method_directions_enabled", transitMethodDirectionsEnabled ? "1" : "0");
            settings.put("transit_method_map_enabled", transitMethodMapEnabled ? "1" : "0");
            settings.put("transit_external_map_app_android", transitExternalMapApp);
            settings.put("transit_delayed_session_enabled", transitDelayedSessionEnabled ? "1" : "0");
            settings.put("transit_delayed_session_default_value", transitDelayedSessionDefaultValue ? "1" : "0");
            settings.put("transit_security_app_uuid_enabled", transitSecurityAppUuidEnabled ? "1" : "0");
            settings.put("transit_bluetooth_session_enabled", bluetoothSessionEnabled ? "1" : "0");
            settings.put("transit_qr_authentication_enabled", transitQrAuthenticationEnabled ? "1" : "0");
            settings.put("transit_enable_route_planner", transitRoutePlannerEnabled ? "1" : "0");

            // When profile is null, the null value removes the key, and a reparse then builds
            // Profile(""). Otherwise the original text is written, not the parsed lists.
            settings.put("profileSettings",profile != null ? profile.settingsString : null);

            settings.put("mobilepay_zipenabled", zipEnabled);
            settings.put("mobilepay_cvvenabled", cvvEnabled);
            settings.put("mobilepay_savecard", saveCardEnabled);

            settings.put("whitelabel_zonecash_only_signup", whitelabelZonecashOnlySignup);
            settings.put("whitelabel_zonecash_only_payment_method", whitelabelZonecashOnlyPaymentMethod);
            settings.put("whitelabel_disable_card_friendly_name", whitelabelDisableCardFriendlyName);

            settings.put("card_scan_enabled", cardScanEnabled);

            settings.put("websockets_url", websocketsUrl);
            settings.put("chatenabled", chatEnabled);
            settings.put("chatsupport_default_channel", chatSupportChannel);
            settings.put("always_play_reminder_sound", (alwaysPlayReminderSound ? "1": "0"));
            settings.put("notification_sound_mp3", notificationSoundMP3);

            settings.put("show_splash_always", (showSplashAlways ? "1" : "0"));

        } catch (JSONException e) {
            PLog.e("Error while creating json from current op settings");
        }
        // Uses JSONObject.toString, so the output is compact JSON with no fixed key order.
        return settings.toString();
    }
    /**
   * @return the zonecashEnabled
   */
  public int getZonecashEnabled() {
    return zonecashEnabled;
  }

  /**
   * @param zonecashEnabled the zonecashEnabled to set
   */
  public void setZonecashEnabled(int zonecashEnabled) {
    this.zonecashEnabled = zonecashEnabled;
  }

  /**
   * @return the cardBillingEnabled
   */
  public int getCardBillingEnabled() {
    return cardBillingEnabled;
  }
  
  /**
   * @param cardBillingEnabled the cardBillingEnabled to set
   */
  public void setCardBillingEnabled(int cardBillingEnabled) {
    this.cardBillingEnabled = cardBillingEnabled;
  }

  /**
   * @return the carrierBillingEnabled
   */
  public int getCarrierBillingEnabled() {
    return carrierBillingEnabled;
  }
  
  /**
   * @param carrierBillingEnabled the carrierBillingEnabled to set
   */
  public void setCarrierBillingEnabled(int carrierBillingEnabled) {
    this.carrierBillingEnabled = carrierBillingEnabled;
  }


  
  
  /**
   * @return the validation billing method
   */
  public int getValidationBillingEnabled() {
    return validationBillingEnabled;
  }



  /**
   * @param validationBillingEnabled the validations billing method to set
   */
  public void setValidationBillingEnabled(int validationBillingEnabled) {
    this.validationBillingEnabled = validationBillingEnabled;
  }


  /**
   * @return the validationEnabled
   */
  public boolean isValidationEnabled() {
    return validationEnabled;
  }
  
  /**
   * @param validationEnabled the validationEnabled to set
   */
  public void setValidationEnabled(boolean validationEnabled) {
    this.validationEnabled = validationEnabled;
  }

  /**
   * @return the eligibilityEnabled
   */
  public boolean isEligibilityEnabled() { return isEligibilityEnabled; }
  
  /**
   * @return the sessionFixEnabled
   */
  public boolean isSessionFixEnabled() {
	    return sessionFixEnabled;
  }

    /**
     * Returns the raw int from chatenabled (0 by default), not a boolean, despite the is prefix.
     */
    public int isChatEnabled() {
        return chatEnabled;
    }
    public String getChatSupportDefaultChannel() {
        return chatSupportChannel;
    }
    public String getPubnubPublishKey() {
        return pubnubPublishKey;
    }
    public String getPubnubSubscribeKey() {
        return pubnubSubscribeKey;
    }
    public String getEncryptedParameterParamName() {
        return encryptedParameterParamName;
    }
    public int getChatSupportNoResponseTimeoutSecs() {
        return chatSupportNoResponseTimeoutInSecs;
    }
  
  /**
   * @param sessionFixEnabled the sessionFixEnabled to set
   */
  public void setSessionFixEnabled(boolean sessionFixEnabled) {
    this.sessionFixEnabled =  sessionFixEnabled;
  }

  /**
   * @return the fbLoginEnabled
   */
  public boolean isFbLoginEnabled() {
    return fbLoginEnabled;
  }

    public void setFbLoginEnabled(boolean fbLoginEnabled) {
		this.fbLoginEnabled = fbLoginEnabled;
    }

    public boolean isPhoneLoginEnabled() {
        return phoneLoginEnabled;
    }

    public void setPhoneLoginEnabled(boolean phoneLoginEnabled) {	this.phoneLoginEnabled = phoneLoginEnabled;    }
    public boolean isEmailLoginEnabled() { return emailLoginEnabled; }
    public void setEmailLoginEnabled(boolean emailLoginEnabled) {	this.emailLoginEnabled = emailLoginEnabled;    }

    public boolean isCallSupportEnabled() {
        return enableCallSupport;
    }

    public void setCallSupportEnabled(boolean enableCallSupport) {	this.enableCallSupport = enableCallSupport;    }

  /**
   * @return the disputeTicketEnabled
   */
  public boolean isDisputeTicketEnabled() {
    return disputeTicketEnabled;
  }

  public void setDisputeTicketEnabled(boolean disputeTicketEnabled) {
    this.disputeTicketEnabled = disputeTicketEnabled;
  }

  /**
   * @return the payTicketEnabled
   */
  public boolean isPayTicketEnabled() {
    return payTicketEnabled;
  }

  public void setPayTicketEnabled(boolean payTicketEnabled) {
    this.payTicketEnabled = payTicketEnabled;
  }
  
  
  /**
   * Counts the enabled payment routes and returns true only when exactly one is on. Example: card
   * billing 1, carrier -1, zonecash 1 with numOfOffers 0, validation billing 1 with transit on and
   * parking off, and paypal 0. This gives 1 + 0 + 0 + 0 + 0 = 1, so the result is true.
   */
  public boolean isOnlyOneValidPaymentMethod(int numOfOffers) {
	  int ppCount = 0;
	  int cmcCount = 0;
	  ppCount += (cardBillingEnabled <=0) ? 0 : 1 ;
	  ppCount += (carrierBillingEnabled <=0) ? 0 : 1 ;
	  // Zonecash counts only when it is enabled and the caller passes at least one offer, so
	  // numOfOffers of 0 or below removes it from the count.
	  ppCount += (zonecashEnabled <=0 || numOfOffers < 1) ? 0 : 1 ;
	  // Validation billing is excluded when transit is on and parking is off, even if its flag is
	  // positive.
	  ppCount += (validationBillingEnabled <=0 || (this.isTransitEnabled() && !this.isParkingEnabled())) ? 0 : 1 ;

	  // The separate cmcCount is added to ppCount in the return, so it has the same weight as each
	  // billing term.
	  cmcCount += (paypalEnabled <=0) ? 0 : 1 ;
	  return (ppCount + cmcCount) == 1;
  }


  /**
   * @return the timeZone
   */
  public String getTimeZone() {
    return timeZone;
  }

  /**
   * @param timeZone the timeZone to set
   */
  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  /**
   * @return the licenseStateEnabled
   */
  public boolean isLicenseStateEnabled() {
    return licenseStateEnabled;
  }

  /**
   * @param licenseStateEnabled the licenseStateEnabled to set
   */
  public void setLicenseStateEnabled(boolean licenseStateEnabled) {
    this.licenseStateEnabled = licenseStateEnabled;
  }

  /**
   * @return the currencyCode
   */
  public String getCurrencyCode() {
    return currencyCode;
  }

  /**
   * @param currencyCode the currencyCode to set
   */
  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  /**
   * @return the countryCode
   */
  public String getCountryCode() {
    return countryCode;
  }

  /**
   * @param countryCode the countryCode to set
   */
  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  /**
   * @return the languagesEnabled
   */
  public String getLanguagesEnabled() {
    return languagesEnabled;
  }

  /**
   * @param languagesEnabled the languagesEnabled to set
   */
  public void setLanguagesEnabled(String languagesEnabled) {
    this.languagesEnabled = languagesEnabled;
  }

  /**
   * @return the zoneInputMethod
   */
  public String getZoneInputMethod() {
    return zoneInputMethod;
  }

  /**
   * @param zoneInputMethod the zoneInputMethod to set
   */
  public void setZoneInputMethod(String zoneInputMethod) {
    this.zoneInputMethod = zoneInputMethod;
  }

  /**
   * @return the zoneDisplayField
   */
  public String getZoneDisplayField() {
    return zoneDisplayField;
  }

  /**
   * @param zoneDisplayField the zoneDisplayField to set
   */
  public void setZoneDisplayField(String zoneDisplayField) {
    this.zoneDisplayField = zoneDisplayField;
  }

  /**
   * @return the recentZonesType
   */
  public String getRecentZonesType() {
    return recentZonesType;
  }

  /**
   * @param recentZonesType the recentZonesType to set
   */
  public void setRecentZonesType(String recentZonesType) {
    this.recentZonesType = recentZonesType;
  }

  public boolean isGpsEnabled() {
    return gpsEnabled;
  }

  public void setGpsEnabled(boolean gpsEnabled) {
	  this.gpsEnabled = gpsEnabled;
  }
  
  /**
   * @return the findParkingEnabled
   */
  public boolean isFindParkingEnabled() {
    return findParkingEnabled;
  }

	  /**
	   * @param findParkingEnabled the findParkingEnabled to set
	   */
	  public void setFindParkingEnabled(boolean findParkingEnabled) {
	    this.findParkingEnabled = findParkingEnabled;
	  }
  
  /**
   * @return the fullBillingaddressEnabled
   */
  public boolean isFullBillingaddressEnabled() {
    return fullBillingaddressEnabled;
  }

  /**
   * @return the how-to URL
   */
  public String getHowToURL() {
    return howToURL;
  }

  /**
   * @return the terms URL
   */
  public String getTermsURL() {
    return termsURL;
  }

  /**
   * @return the FAQ URL
   */
  public String getFaqURL() {
    return faqURL;
  }

  public String getPrivacyURL() {
    return privacyURL;
  }

  /**
   * @return the app store URL
   */
  public String getAndroidAppStoreURL() {
    return androidAppStoreURL;
  }

    /**
     * @return the google analytics id
     */
    public String getGoogleAnalyticsID() {
      return googleAnalyticsID;
    }

  /**
   * @return the reminder time in minutes
   */
  public int getReminderTimeInMinutes(){
    return reminderTimeInMinutes;
  }

  /**
   * @return the clienttimeoutwarninseconds
   */
  public int getClienttimeoutwarninseconds() {
    return clienttimeoutwarninseconds;
  }

  /**
   * @return the clienttimeoutafterwarninseconds
   */
  public int getClienttimeoutafterwarninseconds() {
    return clienttimeoutafterwarninseconds;
  }

  /**
   * @return the accepted card types, or null if none are set
   */
  public String[] getAcceptedCardTypes() {
    // Splits on commas without trimming. For example, "visa,mc" gives ["visa", "mc"], "visa, mc"
    // gives ["visa", " mc"], and null or "" gives null rather than an empty array.
    String[] cards = null;
    if(acceptedCardTypes != null && acceptedCardTypes.length() > 0)
    		cards = acceptedCardTypes.split(",");
    return cards;
  }
  
  /**
   * Returns the raw list, but turns an empty string into null, so callers see the same null as
   * getAcceptedCardTypes for an empty value.
   */
  public String getAcceptedCards() {
    String cards = null;
    if(acceptedCardTypes != null && acceptedCardTypes.length() > 0)
    		cards = acceptedCardTypes;
    return cards;
  }
  
  /**
   * @return the enclosingZoneEnabled
   */
  public boolean isEnclosingZoneEnabled() {
    return enclosingZoneEnabled;
  }
  
  public void setEnclosingZoneEnabled(boolean enclosingZoneEnabled) {
    this.enclosingZoneEnabled = enclosingZoneEnabled;
  }

  /**
   * @return the production server
   */
  public String getProductionServer() {
    return productionServer;
  }

  public void setProductionServer(String productionServer){
      this.productionServer = productionServer;
  }

    public String getStagingServer() { return stagingServer;  }
    public void setStagingServer(String stagingServer){
        this.stagingServer = stagingServer;
    }

    public String getDevelopmentServer() {
        return developmentServer;
    }

    public void setDevelopmentServer(String developmentServer){
        this.developmentServer = developmentServer;
    }

  public boolean isShowParkerCompTime() {
    return showParkerCompTime;
  }

  public void setShowParkerCompTime(boolean showParkerCompTime) {
    this.showParkerCompTime = showParkerCompTime;
  }

    /**
     * Returns a boxed Boolean autoboxed from the primitive field, so the result is never null.
     */
    public Boolean isDrawSpaces() { return drawSpaces; }
    public void setDrawSpaces(boolean drawSpaces) { this.drawSpaces = drawSpaces; }

    public boolean isDrawZones() {
        return drawZones;
    }
    public void setDrawZones(boolean drawZones) {
        this.drawZones = drawZones;
    }

    public boolean isInformationalFlowEnabled() {
        return informationalFlowEnabled;
    }
    public void setInformationalFlowEnabled(boolean informationalFlowEnabled) {
        this.informationalFlowEnabled = informationalFlowEnabled;
    }

    /**
     * True only when exactly one of the phone, email and Facebook login flags is on. With the
     * defaults all three are true, so the count is 3 and the result is false. cmcCount stays 0 and
     * adds nothing.
     */
    public boolean isOnlyOneValidLoginMethod() {
        int ppCount = 0;
        int cmcCount = 0;
        ppCount += (phoneLoginEnabled ) ? 1 : 0 ;
        ppCount += (emailLoginEnabled) ? 1 : 0 ;
        ppCount += (fbLoginEnabled ) ? 1 : 0 ;
        return (ppCount + cmcCount) == 1;
    }

    public void setPaypalEnabled(int paypalenabled) {
        this.paypalEnabled = paypalenabled;
    }

    public int getPaypalEnabled() {
        return paypalEnabled;
    }

    public boolean isAdvertisingEnabled() { return this.advertisingEnabled; }
    public void setAdvertisingEnabled(boolean advertisingEnabled) { this.advertisingEnabled = advertisingEnabled; }
    public boolean isParkingEnabled() { return this.parkingEnabled; }
    public void setParkingEnabled(boolean parkingEnabled) { this.parkingEnabled = parkingEnabled; }
  public boolean isTransitEnabled() { return this.transitEnabled; }
  public void setTransitEnabled(boolean transitEnabled) { this.transitEnabled = transitEnabled; }
  public String getTransitGtfsDb() { return this.transitGtfsDb; }
  public void setTransitGtfsDb(String transitGtfsDb) { this.transitGtfsDb = transitGtfsDb; }
  public boolean isTransitMethodScanEnabled() { return transitMethodScanEnabled; }
  public void setTransitMethodScanEnabled(boolean transitMethodScanEnabled) { this.transitMethodScanEnabled = transitMethodScanEnabled; }
  public boolean isTransitMethodSkipscanEnabled() { return transitMethodSkipscanEnabled; }
  public void setTransitMethodSkipscanEnabled(boolean transitMethodSkipscanEnabled) { this.transitMethodSkipscanEnabled = transitMethodSkipscanEnabled; }
  public boolean isTransitMethodDirectionsEnabled() { return transitMethodDirectionsEnabled; }
  public void setTransitMethodDirectionsEnabled(boolean transitMethodDirectionsEnabled) { this.transitMethodDirectionsEnabled = transitMethodDirectionsEnabled; }
  public boolean isTransitMethodMapEnabled() { return transitMethodMapEnabled; }
  public void setTransitMethodMapEnabled(boolean transitMethodMapEnabled) { this.transitMethodMapEnabled = transitMethodMapEnabled; }
  public String getTransitExternalMapApp() { return transitExternalMapApp; }
  public void setTransitExternalMapApp(String transitExternalMapApp) { this.transitExternalMapApp = transitExternalMapApp; }
  /**
   * True only when exactly one of the four transit method flags is on. With all four defaults
   * true, the count is 4 and the result is false.
   */
  public boolean isOnlyTransitMethodEnabled() {
      int count = 0;
      count += (this.isTransitMethodScanEnabled() ? 1 : 0);
      count += (this.isTransitMethodSkipscanEnabled() ? 1 : 0);
      count += (this.isTransitMethodDirectionsEnabled() ? 1 : 0);
      count += (this.isTransitMethodMapEnabled() ? 1 : 0);
      return count == 1;
  }
  
  public String getCountriesStateSelector() { 
	  return countriesStateSelector; 
  }
  public void setCountriesStateSelector(String countriesStateSelector) { 
	  this.countriesStateSelector = countriesStateSelector; 
  }
  public boolean isTransitDelayedSessionEnabled() { 
	  return transitDelayedSessionEnabled; 
  }
  public void setTransitDelayedSessionEnabled(boolean transitDelayedSessionEnabled) { 
	  this.transitDelayedSessionEnabled = transitDelayedSessionEnabled;
  }

  public boolean isTransitDelayedSessionDefaultValue() { 
	  return transitDelayedSessionDefaultValue; 
  }
  public void setTransitDelayedSessionDefaultValue(boolean transitDelayedSessionDefaultValue) { 
	  this.transitDelayedSessionDefaultValue = transitDelayedSessionDefaultValue;
  }

  public boolean isTransitSecurityAppUuidEnabled() { return transitSecurityAppUuidEnabled; }
  public void setTransitSecurityAppUuidEnabled(boolean transitSecurityAppUuidEnabled) { this.transitSecurityAppUuidEnabled = transitSecurityAppUuidEnabled; }

    public boolean isBluetoothSessionEnabled() { return bluetoothSessionEnabled; }
    public void setBluetoothSessionEnabled(boolean bluetoothSessionEnabled) { this.bluetoothSessionEnabled = bluetoothSessionEnabled; }

    public boolean isTransitQrAuthenticationEnabled() { return transitQrAuthenticationEnabled; }
    public void setTransitQrAuthenticationEnabled(boolean transitQrAuthenticationEnabled) { this.transitQrAuthenticationEnabled = transitQrAuthenticationEnabled; }

    public boolean isTransitRoutePlannerEnabled() { return transitRoutePlannerEnabled; }
    public void setTransitRoutePlannerEnabled(boolean transitRoutePlannerEnabled) { this.transitRoutePlannerEnabled = transitRoutePlannerEnabled; }

  public int getSingleZoneNumber() { return singleZoneNumber; }

  /**
   * Returns the raw int from mobilepay_zipenabled (1 by default) despite the is prefix.
   */
  public int isZipEnabled() { return zipEnabled; }
    public void setZipEnabled(int isZipEnabled) { zipEnabled = isZipEnabled; }
  public int getCvvEnabled() { return cvvEnabled;  }
    public void setCvvEnabled(int isCvvEnabled) { cvvEnabled = isCvvEnabled; }
  public int getSaveCardEnabled() { return saveCardEnabled; }
    public void setSaveCardEnabled(int saveCardEnabled) { this.saveCardEnabled = saveCardEnabled; }

  public int getWhitelabelZonecashOnlySignup() { return whitelabelZonecashOnlySignup; }
    public void setWhitelabelZonecashOnlySignup(int signup) { this.whitelabelZonecashOnlySignup = signup; }
  public int getWhitelabelZonecashOnlyPaymentMethod() { return whitelabelZonecashOnlyPaymentMethod; }
    public void setWhitelabelZonecashOnlyPaymentMethod(int whitelabelZonecashOnlyPaymentMethod) { this.whitelabelZonecashOnlyPaymentMethod = whitelabelZonecashOnlyPaymentMethod; }

  public int getWhitelabelDisableCardFriendlyName() { return this.whitelabelDisableCardFriendlyName; }
    public void setWhitelabelDisableCardFriendlyName(int whitelabelDisableCardFriendlyName) { this.whitelabelDisableCardFriendlyName = whitelabelDisableCardFriendlyName; }

  public String getDefaultState() {
    return defaultState;
  }
    public void setDefaultState(String state) { defaultState = state; }

  public int getCardScanEnabled() {
    return cardScanEnabled;
  }
  public void setCardScanEnabled(int enabled) { cardScanEnabled=enabled; }

    public int getZoneinfowebviewtype() {
        return zoneinfowebviewtype;
    }

    public void setZoneinfowebviewtype(int type) { zoneinfowebviewtype  = type;}

    public void setValidationMerchantListEnabled(int enabled){
        validationMerchantListEnabled = enabled;
    }
    public int getValidationMerchantListEnabled(){
        return validationMerchantListEnabled;
    }

    /**
     * Returns the boolean field boxed, never null.
     */
    public Boolean getVehiclesEnabled(){
        return vehiclesEnabled;
    }

    /**
     * The parameter is a boxed Boolean assigned to a primitive field, so passing null throws
     * NullPointerException on unboxing.
     */
    public void setVehiclesEnabled(Boolean vehiclesEnabled){
        this.vehiclesEnabled = vehiclesEnabled;
    }

    public int getZoneInfoButtonShouldLaunchActivity() { return zoneInfoButtonShouldLaunchActivity; }
    public void setZoneInfoButtonShouldLaunchActivity(int zoneInfoButtonShouldLaunchActivity) { this.zoneInfoButtonShouldLaunchActivity = zoneInfoButtonShouldLaunchActivity; }

    public boolean isMapGroupingEnabled(){
        return mapGroupingEnabled;
    }
    public void setMapGroupingEnabled(boolean groupingEnabled){
        mapGroupingEnabled = groupingEnabled;
    }

    public void setHotSpotValidationEnabled(boolean enabled) { hotspotvalidationEnabled = enabled; }
    public boolean isHotspotValidationEnabled(){ return hotspotvalidationEnabled; }
    public int getHotSpotOperatorKey(){
        return hotspotoperatorkey;
    }
    public void setHotSpotOperatorKey(int key){
        hotspotoperatorkey = key;
    }

    public boolean isLpnHelpOverlayEnabled(){
        return lpnHelpOverlayEnabled;
    }
    public void setLpnHelpOverlayEnabled(boolean overlayEnabled){
        lpnHelpOverlayEnabled = overlayEnabled;
    }

    public String getCurrencySymbol(){
        return currencySymbol;
    }
    public void setCurrencySymbol(String currency){ currencySymbol = currency; }

    public int getParkingMapSearchBarEnabled() { return parkingMapSearchBarEnabled; }
    public void setParkingMapSearchBarEnabled(int enabled) { parkingMapSearchBarEnabled = enabled; }

    public String getWebsocketsUrl(){
        return websocketsUrl;
    }
    public void setWebsocketsUrl(String url){
        websocketsUrl = url;
    }

    public int getTransitMapMenuItemEnabled() { return transitMapMenuItemEnabled; }
    public void setTransitMapMenuItemEnabled(int enabled) { transitMapMenuItemEnabled = enabled; }

    public Boolean getAlwaysPlayReminderSound(){ return alwaysPlayReminderSound; }
    /**
     * The parameter is a boxed Boolean stored in a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setAlwaysPlayReminderSound(Boolean ignoreSilenceAndPlay){
        alwaysPlayReminderSound = ignoreSilenceAndPlay;
    }

    /**
     * Sets the field read from and written to the notification_sound_mp3 key, even though the
     * method names drop the MP3 suffix.
     */
    public void setNotificationSound(String soundFile){
        notificationSoundMP3 = soundFile;
    }
    public String getNotificationSound(){ return notificationSoundMP3; }

    public String getDefaultMapCoordinates(){   return defaultMapCoordinates;   }
    public void setDefaultMapCoordinates(String coords){    defaultMapCoordinates = coords; }

    public int getTransitTicketHasMs() {    return transitTicketHasMs;  }
    public void setTransitTicketHasMs(int hasMs) {  transitTicketHasMs = hasMs; }

    public String getTransitRtTrackSubPubnub() { return transitRtTrackSubPubnub; }
    public void setTransitRtTrackSubPubnub(String key) { transitRtTrackSubPubnub = key; }

    public String getTransitRtTrackPubPubnub() { return transitRtTrackPubPubnub; }
    public void setTransitRtTrackPubPubnub(String key) { transitRtTrackPubPubnub = key; }

    public void setLocalyticsKey(String key) { localyticsKey = key; }
    public String getLocalyticsKey() { return localyticsKey; }

    /**
     * The method and the field share the name showSplashAlways, which Java allows. toString writes
     * the value as "1" or "0".
     */
    public boolean showSplashAlways() { return showSplashAlways; }
    public void setShowSplashAlways(boolean showSplashAlways) { this.showSplashAlways = showSplashAlways; }

    /**
     * Read from transit_qr_shrink, where only 1 gives true. toString does not write it back.
     */
    public boolean isTransitQRShrink() { return transitQRShrink; }

}
