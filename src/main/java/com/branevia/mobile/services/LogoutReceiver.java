/*
 * Handles any broadcast by posting a high-priority reminder notification with the device's default
 * sound and a vibration pattern. Tapping the notification opens SplashActivity. When the keyguard
 * is showing, it also starts LockScreenAlert so the reminder is visible without unlocking.
 */
package com.branevia.mobile.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.i18n.StringUtil;

public class LogoutReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Id 1 is fixed, so each new reminder replaces the previous one rather than stacking.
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
		// FLAG_UPDATE_CURRENT with request code 0 reuses any existing matching PendingIntent and
		// refreshes its extras.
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

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// The pattern alternates wait and vibrate: no delay, then four 300 ms pulses each followed
		// by 1000 ms of rest, 5200 ms in total.
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setTicker(message)
		        .setVibrate(new long[] {
		        	      0,          //start immediately
		                  300,        //vibrate
		                  1000,       //sleep
		                  300,        //vibrate
		                  1000,       //sleep
		                  300,        //vibrate
		                  1000,       //sleep
		                  300,        //vibrate
		                  1000        //sleep
		        		})
		        .setSound(alarmSound)
				.setPriority(Notification.PRIORITY_MAX)
		;

		mBuilder.setContentIntent(resultPendingIntent);

		// Auto-cancel removes the notification once the user taps it.
		mBuilder.setAutoCancel(true);

		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(parkerEntryId, mBuilder.build());

		// check if the lock is showing
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the lock screen is showing.
		boolean locked = km.inKeyguardRestrictedInputMode();
		if (locked) {
			// show the Dialog
			context.startActivity(alert);
		}
	}
}
