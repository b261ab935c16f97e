/*
 * Handles any broadcast by posting a high-priority reminder notification that opens SplashActivity
 * when tapped. It then starts LockScreenAlert every time, whether or not the screen is locked. The
 * sound comes from the operator settings: a named raw resource looked up by reflection, or the
 * device default. The sound is attached only when the reminder sound setting is enabled.
 * Notification id 1 is the same one LogoutReceiver uses, so each posting replaces the other's.
 */
package com.branevia.mobile.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;

import java.lang.reflect.Field;

public class ReminderReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PLog.i("ReminderReceiver", "broadcast received!!");
		generateReminderNotification(context, 1);
	}
	
	private void generateReminderNotification(Context context, int parkerEntryId) {
		generateNotification(context, parkerEntryId, 
				StringUtil.getString(R.string.reminder_title), 
				StringUtil.getString(R.string.notification_expires)
				);
	}
	
	private void generateNotification(Context context, int parkerEntryId, 
			String title, 
			String message) {
		Intent intent = new Intent(context, SplashActivity.class);
		PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    context,
			    0,
			    intent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);

		Intent alert = new Intent();
		// The target is named by class, with the package read from a string resource.
		alert.setClassName(context.getString(R.string.app_package), "com.branevia.mobile.services.LockScreenAlert");
		// NEW_TASK is required because a receiver's context is not an activity.
		alert.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent.getActivity(context, 0, alert, PendingIntent.FLAG_UPDATE_CURRENT);

		// No delay, then four 300 ms pulses each followed by 1000 ms of rest, 5200 ms in total.
		long[] vibration = new long[] {
	        	      0,          //start immediately
	                  300,        //vibrate
	                  1000,       //sleep
	                  300,        //vibrate
	                  1000,       //sleep
	                  300,        //vibrate
	                  1000,       //sleep
	                  300,        //vibrate
	                  1000        //sleep
	        		};
		// Used to build an android.resource URI that points at the chosen raw sound.
		String packageName = context.getApplicationContext().getPackageName();
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Any failure, such as null settings, a null name or no raw field with that name, falls
		// back to the default sound in the catch.
		try {
			String notificationSound = IFToolBox.getOperatorSettings(TransitApplication.getCustomAppContext())
					.getNotificationSound();
			// The literal device_default keeps the default URI set above.
			if (!notificationSound.equals("device_default")) {
				// resolve the operator's sound from the raw resources by name
				Field f = R.raw.class.getField(notificationSound);
				// The field is static, so no instance is passed to getInt.
				int resourceId = f.getInt(null);
				alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resourceId);
			}
		} catch (Exception e) {
			alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setTicker(message)
		        .setVibrate(vibration)
				.setPriority(Notification.PRIORITY_MAX)
		;

		// When the setting is off, no sound is set on the builder and the notification only
		// vibrates.
		if (ApplicationSettings.isEnabledReminderSound(context)) {
			mBuilder.setSound(alarmSound);
		}

		mBuilder.setContentIntent(resultPendingIntent);

		mBuilder.setAutoCancel(true);

		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Reusing the same id replaces any reminder still on screen.
		mNotificationManager.notify(parkerEntryId, mBuilder.build());

		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		km.inKeyguardRestrictedInputMode();
		// show the Dialog
		context.startActivity(alert);
	}
}
