package com.branevia.mobile.utils.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.PActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.InfoFirstProgressDialogue;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PDialog;
import com.branevia.mobile.utils.PLog;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public final class ViewUtils {
	
	public static boolean toastIsBeingShown = false;	
	public static Toast currentToast;
	
	private static final int SHORT_DELAY = 2000;
	private static final int LONG_DELAY = 3500;
	
	/**
	 * These are read once, when the class loads, from the application context. The application
	 * context must therefore exist before ViewUtils is first touched, and later changes to the
	 * settings are not picked up.
	 */
	private static final String DEFAULT_FONT = ApplicationSettings.getDefaultFont(TransitApplication.getCustomAppContext());
	private static final String DEFAULT_FONT_BOLD = ApplicationSettings.getDefaultFontBold(TransitApplication.getCustomAppContext());
	private static final String DEFAULT_FONT_HEAVY = ApplicationSettings.getDefaultFontHeavy(TransitApplication.getCustomAppContext());
	private static final String DEFAULT_FONT_LIGHT = ApplicationSettings.getDefaultFontLight(TransitApplication.getCustomAppContext());
	private static final String DEFAULT_FONT_LIGHT_CONDENSED = ApplicationSettings.getDefaultFontLightCondensed(TransitApplication.getCustomAppContext());
	
	
	/**
	 * Loads the default font from the assets.
	 * @param context Used to get access to the assets
	 * @return Default typeface
	 */
	public static Typeface getDefaultTypeFace(Context context) {
		Typeface tf;
		try {
			// If the asset is missing or unreadable, the system default typeface is used instead.
			tf = Typeface.createFromAsset(context.getAssets(),DEFAULT_FONT);
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		
		return tf;
	}
	
	/**
	 * Loads the default bold font from the assets.
	 * @param context Used to get access to the assets
	 * @return Default typeface
	 */
	public static Typeface getDefaultBoldTypeFace(Context context) {
		Typeface tf;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),DEFAULT_FONT_BOLD);
		} catch (Exception e) {
			// The bold and heavy variants fall back to the system bold typeface.
			tf = Typeface.DEFAULT_BOLD;
		}
		return tf;
	}
		
	
	public static Typeface getDefaultHeavyTypeFace(Context context) {
		Typeface tf;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),DEFAULT_FONT_HEAVY);
		} catch (Exception e) {
			tf = Typeface.DEFAULT_BOLD;
		}
		return tf;
	}

	public static Typeface getDefaultLightTypeFace(Context context) {
		Typeface tf;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),DEFAULT_FONT_LIGHT);
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}
	
	public static Typeface getDefaultLightCondensedTypeFace(Context context) {
		Typeface tf;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),DEFAULT_FONT_LIGHT_CONDENSED);
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}
	

	/**
	 * Format the phone number based on the length.
	 * 
	 * @param phone
	 *            Phone number as string
	 * @return String formated phone number.
	 */
	public static String formatPhoneNumber(String phone) {
		String formattedPhone = phone;

		// If length == 10 standard US format:
		if (phone.length() == 10) {
			formattedPhone = "(" + phone.substring(0, 3) + ")";
			formattedPhone += " " + phone.substring(3, 6);
			formattedPhone += "-" + phone.substring(6, 10);
		}

		return formattedPhone;
	}
	
	/** 
	 * Shows standard API error dialog
	 */
	public static void showAPIErrorDialog(final Activity activity) {
		ViewUtils.showAPIErrorDialog(activity,null);
	}	
	
	/** 
	 * Shows standard API error dialog with callback runnable 
	 */
	public static void showAPIErrorDialog(final Activity activity,final Runnable callback) {		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PDialog dialog =  new PDialog(activity,
						0,
						StringUtil.getString(R.string.error),
						String.format(StringUtil.getString(R.string.api_error), StringUtil.getString(R.string.app_name)),
						callback);
				
				// The dialog is built on the UI thread but shown only while the activity is still
				// active.
				if (isActivityRunning(activity)) {
					dialog.show();
				}
			}
	    });
	}
	
	/**
	 * Shows a default alert.
	 * 
	 * @param activity
	 *            and active activity.
	 * @param title
	 *            of the alert
	 * @param message
	 *            to be shown
	 */
	public static void alert(final Activity activity, final String title, final String message) {
		alert(activity,title,message,true,null);
	}
	
	/**
	 * Shows a default alert.
	 * 
	 * @param activity
	 *            and active activity.
	 * @param title
	 *            of the alert
	 * @param message
	 *            to be shown
	 */
	public static void alert(final Activity activity, final String title, final String message, final boolean cancelable, final Runnable callback) {
		alert(activity,android.R.drawable.ic_dialog_alert, title,message,cancelable,callback);	
	}
	
	/**
	 * Shows a default alert.
	 * 
	 * @param activity
	 *            and active activity.
	 * @param title
	 *            of the alert
	 * @param message
	 *            to be shown
	 */
	public static void alert(final Activity activity, final int icon, final String title, final String message, final boolean cancelable, final Runnable callback) {		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PDialog dialog =  new PDialog(activity,
										icon,
										title,
										message,
										callback);
				
				// When cancelable is false, the back key and outside taps do not dismiss the
				// alert.
				dialog.setCancelable(cancelable);
				
				if (isActivityRunning(activity)) {
					dialog.show();
				}
			}
	    });		
	}
	
	/**
	 * Shows a default alert.
	 * 
	 * @param activity and active activity.
	 * @param title of the alert
	 * @param message to be shown
	 * @param resolveRunnable Runnable to execute if the dialog will be dismissed successfully
	 * @param rejectRunnable Runnable to execute if the dialog will be rejected
	 */
	public static void alertOkCancel(final Activity activity, final String title, final String message, final boolean cancelable, final Runnable resolveRunnable, final Runnable rejectRunnable) {
		alertOkCancel(activity,0,title,message,cancelable,resolveRunnable,rejectRunnable);		
	}
	
	/**
	 * Shows a default alert.
	 * 
	 * @param activity and active activity.
	 * @param title of the alert
	 * @param message to be shown
	 * @param resolveRunnable Runnable to execute if the dialog will be dismissed successfully
	 * @param rejectRunnable Runnable to execute if the dialog will be rejected
	 */
	public static void alertOkCancel(final Activity activity, final int icon, final String title, final String message, final boolean cancelable, final Runnable resolveRunnable, final Runnable rejectRunnable) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PDialog dialog =  new PDialog(activity,
										icon,
										title,
										message,
										resolveRunnable,
										rejectRunnable);
				
				dialog.setCancelable(cancelable);
				
				if (isActivityRunning(activity)) {
					dialog.show();
				}
			}
	    });
	}
	
	/**
	 * Shows Toast with message with specific length
	 * @param activity Context of the app
	 * @param message text show
	 * @param duration used for the toast. 1 = show long, otherwise show short
	 */
	public static void toast(final Activity activity, final String message, final int duration) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				// While a toast is marked as shown, further toasts are dropped rather than queued.
				if (!toastIsBeingShown) {
					currentToast = Toast.makeText(activity, message, duration);
					currentToast.show();
					toastIsBeingShown = true;
					
					int delayInMilliseconds;
					
					// A duration of 1 matches Toast.LENGTH_LONG. The delays mirror the long and
					// short toast display times, so the flag clears about when the toast
					// disappears.
					if (duration == Toast.LENGTH_LONG) {
						delayInMilliseconds = LONG_DELAY;
					} else {
						delayInMilliseconds = SHORT_DELAY;
					}
					
					// The timer task runs on the Timer's own thread; the flag and toast are reset on the UI thread.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									destroyCurrentToast();
								}
							});
						}
					}, delayInMilliseconds);
				}
			}
		}); 
	}
	
	private static void destroyCurrentToast() {
		currentToast.cancel();
		toastIsBeingShown = false;
	}
	
	/**
	 * Mimic the ProgressDialog
	 * 
	 * @param context
	 *            to present the dialog
	 * @param message
	 *            to show
	 */
	public static ProgressDialog createProgressDialog(Context context, String message) {
		ProgressDialog pdialog = new InfoFirstProgressDialogue(context,message);
		// With cancelable set to false, the user cannot dismiss the dialog with the back key. The
		// caller must dismiss it.
		pdialog.setCancelable(false);
		
		return pdialog;
	}
	
	
	
	/**
	 * Forces the soft keyboard to be closed
	 * 
	 * @param activity
	 *            that needs to close the keyboard
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

		View v = activity.getCurrentFocus();
		// If no view has focus, there is no window token to pass, and nothing is done.
		if (v != null) {
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
		
	/**
	 * Formats the amount in the currency selected by the
	 * operator.
	 * 
	 * @param amount
	 *            Amount in cents
	 * @return String - formatted with the operator's currency symbol
	 **/
	public static String getDollarsFromCents(int amount) {		
		OperatorSettings operatorSettings = IFToolBox.getOperatorSettings(TransitApplication.getCustomAppContext());	
		Locale locale = CountryHelper.getLocale(TransitApplication.getCustomAppContext());
		
		NumberFormat format = NumberFormat.getCurrencyInstance(locale);		
		
		Currency defaultCurrency = Currency.getInstance(operatorSettings.getCurrencyCode());		
		format.setCurrency(defaultCurrency);
		
		String formatterSymbol = format.getCurrency().getSymbol();		
		// Converts cents to major units before formatting. For example, 1250 becomes 12.5 and is
		// printed with two decimals by the locale's currency format. The symbol the formatter
		// chose for the currency is then swapped for the operator's own symbol.
		String formattedValue = format.format(amount / 100.0f);			
		formattedValue = formattedValue.replace(formatterSymbol, operatorSettings.getCurrencySymbol());

		return formattedValue;
	}

	/**
	 * Compare Software Version
	 *
	 * @param minimumVersion comma separated minimum version
	 * @returns boolean
	 */
	public static boolean passedMinVersionCheck(String minimumVersion) {
		boolean result = true;
		try {
			//Get the current app version
			Context applicationContext = TransitApplication.getCustomAppContext();
			String appVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;

			String[] intCurrentVersions = appVersion.split("\\.");
			// The minimum version is split on commas, but the current version is split on dots.
			// Parts are compared left to right and the first unequal part decides. With current
			// "6.2.2", "6,2,0" passes, "6,3" fails, and "6,2,2" passes because all parts are
			// equal. A minimum with more parts than the current version, or a non-numeric part,
			// throws and lands in the catch, which returns false.
			String[] intMinVersions = minimumVersion.split(",");

			for (int i = 0; i < intMinVersions.length; i++) {
				int currentVersion = Integer.parseInt(intCurrentVersions[i]);
				int minVersion = Integer.parseInt(intMinVersions[i]);

				if (currentVersion > minVersion) {
					result = true;
					break;
				} else if (currentVersion < minVersion) {
					result = false;
					break;
				}
			}
		} catch (Exception e) {
			PLog.e("Error while checking for min version");
			result = false;
		}

		return result;
	}

	/**
	 * Get the phone details as a JSONObject
	 *
	 * @return JSONObject with information about phone.
	 */
	public static JSONObject getPhoneDetails() {
		JSONObject json = null;
		try {
			Context applicationContext = TransitApplication.getCustomAppContext();
			json = new JSONObject();
			json.put("batteryLevel", getBatteryLevel(applicationContext));
			json.put("locale", CountryHelper.getLocale(applicationContext).toString());				
			json.put("manufacturer", android.os.Build.MANUFACTURER);
			json.put("model", android.os.Build.MODEL);
			json.put("architecture", System.getProperty("os.arch"));
			json.put("kernel", System.getProperty("os.name"));
			json.put("kernelversion", System.getProperty("os.version"));
			json.put("osname", "android");
			json.put("version", android.os.Build.VERSION.RELEASE);
			json.put("app_uuid", getInstallationId());
			json.put("appversion", applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName);
			// The identifier is generated only once and then persisted, so later calls reuse the
			// stored value.
			String deviceIdentifier = ApplicationSettings.getDeviceIdentifier(applicationContext);
			if (deviceIdentifier == null) {
				deviceIdentifier = getUniquePseudoID();
				ApplicationSettings.setDeviceIdentifier(applicationContext, deviceIdentifier);
			}
			json.put("device_identifier", deviceIdentifier);
		} catch (Exception e) {
			PLog.e("getPhoneDetails", "Error: " + e.getMessage());
			json = new JSONObject();
		}

		return json;
	}

	public static String getUniquePseudoID() {
		// Each build field contributes one digit, the last digit of its length. For example, a
		// 7-character MODEL adds "7". Identical hardware and build values therefore produce the
		// same string.
		String deviceIdShort = "35" +
				(Build.BOARD.length()%10)+ (Build.BRAND.length()%10) +
				((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI.length() : Build.SUPPORTED_ABIS[0].length())%10) +
				(Build.DEVICE.length()%10) +
				(Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) +
				(Build.PRODUCT.length()%10);

		String serial = null;
		try {
			// The serial number is read by reflection, so any failure falls through to the catch.
			serial = android.os.Build.class.getField("SERIAL").get(null).toString();

			//Serial number with UUID.
			return new UUID(deviceIdShort.hashCode(), serial.hashCode()).toString();
		} catch (Exception exception) {
			// On failure a fixed string is used, so the ID then depends only on the build fields.
			serial = "serial";
			return new UUID(deviceIdShort.hashCode(), serial.hashCode()).toString();
		}
	}


	/**
	 * Returns IMEI or MEID of device depending if phone is GSM or CDMA
	 *
	 *
	 * @return String IMEI or MEID.
	 */
	public static String getIMEIorMEID() {
		String imei = null;
		try {
			Context context = TransitApplication.getCustomAppContext();
			 // Returns null when the permission is missing, the service is unavailable or the call
			 // throws.
			 if (IFToolBox.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
				 TelephonyManager telephonyManager = (TelephonyManager) TransitApplication.getCustomAppContext().getSystemService(Context.TELEPHONY_SERVICE);
				 if (telephonyManager != null) {
					 imei = telephonyManager.getDeviceId();
				 }
			 }
			 			 			 
		} catch (Exception e) {
			//Nothing to do here.
		}			
		return imei;
	}
	
	/**
	 * Get the installation ID. This ID is unique for this specific installation.
	 * @return Unique installation ID.
	 */
	public static String getInstallationId() {
		String installationId = ApplicationSettings.getInstallationId(TransitApplication.getCustomAppContext());
		// An empty stored value is treated like a missing one and replaced by a new random UUID,
		// which is then persisted.
		if (installationId == null || "".equals(installationId)) {
			installationId = UUID.randomUUID().toString();
			ApplicationSettings.setInstallationId(TransitApplication.getCustomAppContext(),installationId);
		}
		return installationId;
	}

	/**
	 * Get the battery level.
	 *
	 * @param ctx context
	 * @return batteryLevel between 0.0 and 100.0
	 */
	public static float getBatteryLevel(Context ctx) {
		// Registering a null receiver for this sticky broadcast returns the last battery intent
		// without keeping a receiver registered.
		Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent == null) {
			return 0;
		}

		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Fall back to 50% when level or scale is missing.
		if (level == -1 || scale == -1) {
			return 50.0f;
		}

		// Scales the level to a percentage. For example, level 3 with scale 4 gives 75.0.
		return ((float) level / (float) scale) * 100.0f;
	}
	
	public static boolean isActivityRunning(Activity activity) {
		boolean activityIsActive = false;		
		// PActivity instances report themselves as active; an IF screen is active while it is the
		// resumed page. Every other activity counts as not running, so the dialogs above are never
		// shown for them.
		if (activity instanceof PActivity) {
			PActivity pActivity = (PActivity) activity;
			activityIsActive = pActivity.getActivityIsActive();			
		} else if (activity instanceof IFActivity) {
			activityIsActive = activity == IFActivity.getCurrentPage();
		}
		return activityIsActive;
	}

	/**
	 * Get metrices of the screen.
	 * @param activity that is bound to the screen.
	 * @return {@link ScreenMetrics} object.
	 */
	public static ScreenMetrics getScreenMetrics(Activity activity) {
		DisplayMetrics dMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

		float scaleFactor = dMetrics.density;
		// Converts pixels to density-independent units. For example, 1080 pixels at density 2.625
		// gives 411.
		int screenWidth = (int) (Math.round(dMetrics.widthPixels) / scaleFactor);
		int screenHeight = (int) (Math.round(dMetrics.heightPixels) / scaleFactor);

		return new ScreenMetrics(screenWidth,screenHeight,scaleFactor);
	}

	/**
	 * Set full brightness and keep the screen on for activity.
	 * @param activity to operate on
	 */
	public static void adjustBrightnessForActivity(Activity activity) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// A value of 1 sets full brightness for this window only, overriding the user's setting
		// while the window is shown.
		layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;

		window.setAttributes(layoutParams);
	}
}
