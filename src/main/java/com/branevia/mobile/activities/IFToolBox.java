/*
 * Static helpers shared by the app's activities: reading operator settings from the application
 * object, building Gson, stamping and checking cache freshness, asking for runtime permissions,
 * unit and date conversion, text kerning, fades, tips and dialogs, view backgrounds, Gravatar
 * links and English ordinal suffixes. The class holds no state beyond one request-code constant.
 * Cache checks expect the string that getLastLoadMeta produces. The dialog and tip helpers post
 * their work through runOnUiThread, so they can be called from background threads, and the dialog
 * helpers leave view building to IFDialogue.
 */
package com.branevia.mobile.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.GsonPostDeserializer;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class IFToolBox {

	/**
	 * Request code handed to requestPermissions by both requesting helpers, so the activity's
	 * permission-result callback must match on this value to tell these requests apart.
	 */
	public static final int PERMISSION_REQUEST = 101;

	/**
	 * Falls back to a freshly constructed OperatorSettings, after logging, when the application
	 * context is not a TransitApplication or the lookup throws, so callers get defaults rather
	 * than an exception.
	 */
	public static OperatorSettings getOperatorSettings(Context context) {
		OperatorSettings settings;
		try {
			TransitApplication application = (TransitApplication) context.getApplicationContext();
			settings = application.getOperatorSettings();
		} catch (Exception e) {
			PLog.e(IFToolBox.class.getSimpleName(), "TransitApplication :: " + e.getMessage());
			settings = new OperatorSettings();
		}

		return settings;
	}

	/**
	 * Each call builds a new Gson with the GsonPostDeserializer factory registered, so parsing
	 * through it goes via that factory.
	 */
	public static Gson newGson() {
		return new GsonBuilder().registerTypeAdapterFactory(new GsonPostDeserializer()).create();
	}

	/**
	 * Decides whether data stamped by getLastLoadMeta is still fresh. Null input, a string without
	 * two numeric parts separated by a pipe, a negative timeout, or an age at or beyond the
	 * timeout all yield false; a timeout of 0 means the entry never expires.
	 */
	public static boolean isCacheValid(String lastLoaded, long timeout) {
		if (lastLoaded == null)
			return false;
		try {
			String[] meta = lastLoaded.split("\\|");
			long lastloadtime = Long.parseLong(meta[0]);
			long lastDelta = Long.parseLong(meta[1]);
			long now = System.currentTimeMillis();
			long wakeSince = SystemClock.elapsedRealtime();

			// Wall-clock time minus uptime is roughly the boot moment on the wall clock; comparing
			// it with the stored value detects a wall-clock change since the stamp, which would
			// make the age below meaningless, and a reboot moves it too.
			long currentDelta = now - wakeSince;
			long cachedDuration = now - lastloadtime;

			// The 30 second tolerance absorbs drift between the two clocks. Example: stamp
			// 1,000,000|900,000, now 1,050,000 and uptime 150,000 give currentDelta 900,000, so
			// this passes; cachedDuration is 50,000, fresh for a timeout of 60,000 but stale for
			// 40,000.
			if (Math.abs(lastDelta - currentDelta) > 30000L) {
				//System clock change invalidates the cache
				return false;
			}

			if (timeout == 0L || (timeout > 0 && cachedDuration < timeout)) {
				return true;
			}
		} catch (Exception e) {
			PLog.e("Error while checking for cache validity :: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Last Load Meta =
	 * timestamp of this function | delta between the timestamp and the elapsed time since boot
	 */
	public static String getLastLoadMeta() {
		// Reading the wall clock once ties both fields to the same instant, which is what
		// isCacheValid relies on when it recomputes the delta.
		long now = System.currentTimeMillis();
		return now + "|" + (now - SystemClock.elapsedRealtime());
	}

	/**
	 * Opens the landing page in a new task, clearing the activities above it.
	 *
	 * @param caller - the caller activity
	 * @return - true on successful start
	 */
	public static boolean openDefaultActivityAsRoot(Activity caller) {
		boolean success = false;
		//reset and refresh landing page
		TransitApplication.resetLandingPage();
		Class launchActivity = TransitApplication.getLandingPage();
		if(launchActivity != null){
			Intent intent = new Intent(caller, launchActivity);
			// NEW_TASK with CLEAR_TOP closes any activities sitting above an existing landing-page
			// instance in its task; when no landing page is available nothing starts and false is
			// returned.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			caller.startActivity(intent);
			success = true;
		}
		return success;
	}

	/**
	 * Returns whether every listed permission is already granted and, if any is missing, asks for
	 * just the missing ones in one system prompt. The return value reflects the state before the
	 * prompt, so on false the answer arrives later in onRequestPermissionsResult with
	 * PERMISSION_REQUEST. An empty array returns true and asks nothing.
	 */
	public static boolean checkSelfPermission(Activity reference, String[] permissions) {
		boolean granted = true;
		// Check if we have permission
		List<String> permissionsNeeded = new ArrayList<>();
		for (String permission : permissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(reference,
					permission);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				permissionsNeeded.add(permission);
				granted = false;
			}
		}
		if (!permissionsNeeded.isEmpty()) {
			// Ask for non-granted permission
			ActivityCompat.requestPermissions(reference, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
					PERMISSION_REQUEST);
		}
		return granted;
	}

    /**
     * Check-only variant that never prompts: it stops at the first permission not granted and
     * returns false, and an empty array returns true.
     */
    public static boolean checkSelfPermission(Context reference, String[] permissions) {
        boolean granted = false;
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(reference, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return granted;
            }
        }
        granted = true;
        return granted;
    }

    public static boolean hasPermission(Context context, String permission){
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED ;
    }

	/**
	 * Returns true only if the permission is already granted. Otherwise it re-prompts when the
	 * system says a rationale is due, or, with forceRequest set, shows the optional warning toast
	 * and opens this app's details screen in system settings; with forceRequest unset and no
	 * rationale due it just returns false.
	 */
	public static boolean requestPermission(Activity activity, String permission, boolean forceRequest, String forceRequestToast){
		boolean granted = true;
		if(!hasPermission(activity, permission)){
			granted = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				ActivityCompat.requestPermissions(activity,new String[]{permission}, PERMISSION_REQUEST);
			} else{
				if(forceRequest){
					if(forceRequestToast != null){
						PToaster.makeToast(activity, (ViewGroup) activity.getWindow().getDecorView(),forceRequestToast , PToaster.ToastType.WARNING);
					}
					// Goes to settings and forces the accept
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
					intent.setData(uri);
					activity.startActivity(intent);
				}
			}
		}
		return granted;
	}

	/**
	 * Converts density-independent pixels using the screen density; the int cast truncates, so
	 * 10.4 dp at density 2.0 gives 20.8 and returns 20.
	 */
	public static int getPX(Context c, float dp) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}

	public static int getColor(Context c, int id) {
		return ContextCompat.getColor(c, id);
	}

	/**
	 * Parses the fixed pattern in the given time zone; null, blank, "0" and unparsable text all
	 * return null. Locale.ROOT keeps parsing independent of the device locale.
	 */
	public static Date getDate(String timeStr, TimeZone zone) {
		if (timeStr != null && !"".equals(timeStr.trim()) && !"0".equals(timeStr.trim())) {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
			parser.setTimeZone(zone);
			try {
				return parser.parse(timeStr);
			} catch (Exception e) {
				PLog.e("Error while parsing for date in " + timeStr);
			}
		}
		return null;
	}

	/**
	 * Reformats text in the same fixed pattern into the caller's pattern. Both formatters use the
	 * default time zone, so the clock time carries over unchanged; on blank, "0" or a parse
	 * failure the input string is returned as is rather than null.
	 */
	public static String formatDate(String timeStr, String format) {
		if (timeStr != null && !"".equals(timeStr.trim()) && !"0".equals(timeStr.trim())) {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			try {
				Date parsedDate = parser.parse(timeStr);
				SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
				return formatter.format(parsedDate);
			} catch (Exception e) {
				PLog.e("Error while parsing for date in " + timeStr);
			}
		}
		return timeStr;
	}

	/**
	 * For setting the text on {@link TextView} with kerning in it
	 *
	 * @param view         - Textview on which the text need to be set with kerning
	 * @param kerningValue - The value of the kerning.
	 */
	public static void applyKerning(TextView view, float kerningValue) {
		// Inserts a no-break space between each pair of characters and then scales each of those
		// spaces horizontally, so the gap acts as letter spacing. A text of n characters becomes
		// 2n-1 long, with the spaces at the odd indices.
		CharSequence originalText = view.getText();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < originalText.length(); i++) {
			builder.append(originalText.charAt(i));
			if (i + 1 < originalText.length()) {
				builder.append("\u00A0");
			}
		}
		SpannableString finalText = new SpannableString(builder.toString());
		if (builder.toString().length() > 1) {
			for (int i = 1; i < builder.toString().length(); i += 2) {
				// The scale factor is (1 + kerningValue) / 10: kerningValue 1 gives 0.2 of a
				// space's normal width, and 9 gives full width. Any spans the original text
				// carried are lost because the text is rebuilt from its characters.
				finalText.setSpan(new ScaleXSpan((1 + kerningValue) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		view.setText(finalText, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Adds the tip layout on top of the window's decor view. It is added GONE so fadeIn can make
	 * it visible while animating its alpha; a tap starts a fade-out and removes it from the
	 * window.
	 */
	public static void showTip(final Activity caller, final String tip) {
		caller.runOnUiThread(new Runnable() {
			public void run() {
				final ViewGroup window = (ViewGroup) caller.getWindow().getDecorView();
				final View tips = View.inflate(caller, R.layout.info_first_tip, null);
				TextView text = (TextView) tips.findViewById(R.id.tipText);
				if (text != null) {
					text.setText(tip);
				}
				tips.setVisibility(View.GONE);
				window.addView(tips);
				IFToolBox.fadeIn(tips, 1000L);
				tips.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IFToolBox.fadeOut(tips, 500L);
						window.removeView(tips);

					}
				});
			}
		});
	}

	/**
	 * Shows a non-cancelable dialog whose message is the api_error text with company_name filled
	 * into its format argument. With a callback, the OK button runs it on the UI thread and then
	 * dismisses; without one, a null listener is handed to IFDialogue.getAlertBox.
	 */
	public static void showAPIErrorDialog(final IFActivity callActivity,
	                                      final IFDialogue dialogue, final Runnable callback) {

		callActivity.runOnUiThread(new Runnable() {
			public void run() {

				RelativeLayout alert = IFDialogue.getAlertBox(dialogue,
				                                              String.format(IFToolBox.getString(callActivity, R.string.api_error), IFToolBox.getString(callActivity, R.string.company_name)),
				                                              IFToolBox.getString(callActivity, R.string.ok), (callback != null) ? new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								callActivity.runOnUiThread(callback);
								dialogue.dismiss();
							}
						} : null);

				if (dialogue != null) {
					dialogue.newDialogue(IFToolBox.getString(callActivity, R.string.company_name), alert, IFDialogue.DIALOGUE_NON_CANCELABLE);
				} else {
					PLog.e("IFDialogue reference points to null");
				}
			}
		});

	}

	/**
	 * Same flow as showAPIErrorDialog, with the fixed technical-difficulties title and message.
	 */
	public static void showTechnicalErrorDialog(final IFActivity callActivity,
	                                            final IFDialogue dialogue, final Runnable callback) {

		callActivity.runOnUiThread(new Runnable() {
			public void run() {

				RelativeLayout alert = IFDialogue.getAlertBox(dialogue,
				                                              IFToolBox.getString(callActivity, R.string.technical_difficulties),
				                                              IFToolBox.getString(callActivity, R.string.ok), (callback != null) ? new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								callActivity.runOnUiThread(callback);
								dialogue.dismiss();
							}
						} : null);

				if (dialogue != null) {
					dialogue.newDialogue(
							IFToolBox.getString(callActivity, R.string.technical_difficulties_title), alert, IFDialogue.DIALOGUE_NON_CANCELABLE);
				} else {
					PLog.e("IFDialogue reference points to null");
				}
			}
		});
	}

	/**
	 * The button listener is chosen in order: the caller's onClick, else a plain dismiss when a
	 * button text exists, else null. A caller-supplied onClick replaces the dismiss, so it must
	 * dismiss the dialog itself if it should close.
	 */
	public static void showAlertDialog(final IFActivity callActivity,
	                                   final IFDialogue dialogue, final String title,
	                                   final String message, final String buttonText,
	                                   final View.OnClickListener onClick) {

		callActivity.runOnUiThread(new Runnable() {
			public void run() {

				RelativeLayout alert = IFDialogue.getAlertBox(dialogue, message, buttonText,
				                                              (onClick != null) ? onClick :
						                                              (buttonText != null) ? new View.OnClickListener() {
							                                              @Override
							                                              public void onClick(View v) {
								                                              dialogue.dismiss();
							                                              }
						                                              } : null);

				if (dialogue != null) {
					dialogue.newDialogue(title, alert, IFDialogue.DIALOGUE_NON_CANCELABLE);
				} else {
					PLog.e("IFDialogue reference points to null");
				}
			}
		});
	}

	/**
	 * Each button picks its listener independently, the same way as in showAlertDialog. Unlike the
	 * other dialog helpers this one uses DIALOGUE_DEFAULT rather than DIALOGUE_NON_CANCELABLE.
	 */
	public static void showConfirmDialog(final IFActivity callActivity,
	                                     final IFDialogue dialogue, final String title,
	                                     final String message, final String OKButtonText,
	                                     final String CANCELButtonText, final View.OnClickListener OKonClick,
	                                     final View.OnClickListener CANCELonClick) {

		callActivity.runOnUiThread(new Runnable() {
			public void run() {

				RelativeLayout alert = IFDialogue.getConfirmBox(dialogue, message, OKButtonText, CANCELButtonText,
				                                                (OKonClick != null) ? OKonClick :
						                                                (OKButtonText != null) ? new View.OnClickListener() {
							                                                @Override
							                                                public void onClick(View v) {
								                                                dialogue.dismiss();
							                                                }
						                                                } : null,
				                                                (CANCELonClick != null) ? CANCELonClick :
						                                                (CANCELButtonText != null) ? new View.OnClickListener() {
							                                                @Override
							                                                public void onClick(View v) {
								                                                dialogue.dismiss();
							                                                }
						                                                } : null);

				if (dialogue != null) {
					dialogue.newDialogue(title, alert, IFDialogue.DIALOGUE_DEFAULT);
				} else {
					PLog.e("IFDialogue reference points to null");
				}
			}
		});
	}

	public static void fadeIn(View view, long milliSeconds) {
		// Setting VISIBLE first matters for views added as GONE, as in showTip, which would
		// otherwise not draw the animation.
		view.setVisibility(View.VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(milliSeconds);
		view.startAnimation(anim);
	}

	/**
	 * Leaves the view VISIBLE; the animation changes only the drawn alpha, so hiding or removing
	 * the view afterwards is up to the caller.
	 */
	public static void fadeOut(View view, long milliSeconds) {
		view.setVisibility(View.VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(milliSeconds);
		view.startAnimation(anim);
	}

	/**
	 * The context is ignored; the lookup goes through StringUtil by resource id, as with the
	 * key-based overload below.
	 */
	public static String getString(Context c, int id) {
		return StringUtil.getString(id);
	}

    public static String getString(String key) {
        return StringUtil.getString(key);
    }

    public static Drawable getDrawable(Context c, int resourceId){
        return ContextCompat.getDrawable(c, resourceId);
    }

    @SuppressWarnings("deprecation")
	public static void setBackground(View v, int resource){
		setBackground(v, getDrawable(v.getContext(),resource));
	}

	@SuppressWarnings("deprecation")
	public static void setBackground(View v, Drawable d) {
		if(v!= null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.setBackgroundDrawable(d);
			} else {
				v.setBackground(d);
			}
		}
	}

	//Example https://secure.gravatar.com/avatar/<md5 of email>?d=404&s=<px>
	@SuppressLint("DefaultLocale")
	public static String getGravatarUrl(String email, int px) {
		// Builds a Gravatar avatar link from the MD5 of the trimmed, lower-cased email, with d=404
		// and the requested size in pixels appended. Null, blank input or a digest failure returns
		// null.
		String gravatar = "https://secure.gravatar.com/avatar/";
		String suffix = "?d=404&s="+px;
		String url = null;
		if (email != null) {
			String input = email.trim().toLowerCase();
			if (input.length() != 0) {
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(input.getBytes());
					byte[] digest = md.digest();
					StringBuffer md5Hex = new StringBuffer();
					for (byte element : digest) {
						// Masking with 0xFF turns the signed byte into 0..255, and the loop pads
						// it to two digits, so byte 0x0A becomes "0a" and the whole digest gives
						// 32 hex characters.
						String hexString = Integer.toHexString(element & 0xFF);
						while (hexString.length() < 2) {
							hexString = "0" + hexString;
						}
						md5Hex.append(hexString);
					}
					url = gravatar + md5Hex.toString() + suffix;
				} catch (Exception e) {
					PLog.e("Error while md5 " + input);
				}
			}
		}
		return url;
	}

	public static String getOrdinalSuffix(int number){
		String suffix;
		int hunrem = number % 100;
		int tenrem = number % 10;
		// A tens digit of 1 means 11 through 19 in the last two places, which take "th": for 112
		// the remainders are 12 and 2, which differ by 10. Otherwise the last digit picks the
		// suffix, so 23 gives "rd" and 101 gives "st".
		if(hunrem - tenrem == 10){
			suffix = "th";
		}
		else{
			switch (tenrem){
				case 1:
					suffix = "st";
					break;
				case 2:
					suffix = "nd";
					break;
				case 3:
					suffix = "rd";
					break;
				default:
					suffix = "th";
					break;
			}
		}
		return suffix;
	}
}
