/*
 * Receives GCM pushes and reads the title and text from two bundle keys. If an IFActivity is
 * visible, the push is shown as an in-app dialog. Otherwise a notification is posted and the data
 * is handed to IFActivity to show later. The notification always uses id 125, so a newer push
 * replaces an older one. Its tap target is the current page's class, or the app's launch intent if
 * that cannot be built.
 */
package com.branevia.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.utils.PLog;

public class PNotificationReceiver extends GcmListenerService
{
	static final String TAG = "PNotificationReceiver";
	Context ctx;
	NotificationCompat.Builder mBuilder;
    public static final int     NOTIFICATION_ID = 125;
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
    	super.onMessageReceived(from, bundle);
    	// sendNotification reads ctx, so it must be set before the branch below.
    	ctx = this;
		PLog.i(TAG, "Push received from server");
		// Bundle.getString returns null for a missing key, and that null is passed on unchanged.
		String title    = bundle.getString("ppnotification_title");
		String msg      = bundle.getString("ppnotification");
		if(IFActivity.isVisible()){
			IFActivity.showPushDialogue(title, msg);
		}else{
			sendNotification(title, msg);
			IFActivity.setDelayedPushData(title, msg);
		}
    }
    private void sendNotification(String title, String msg) {
		mBuilder = new NotificationCompat.Builder(ctx)
	    .setSmallIcon(getIcon())
	    .setContentTitle(title)
	    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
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
	    .setPriority(Notification.PRIORITY_MAX)
	    .setContentText(msg);

		// The accent color that tints the small icon is set only from API 21 up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setColor(ContextCompat.getColor(ctx, R.color.info_first_primary));
		}

		Intent resultIntent;
		// Any exception while building the page intent, for example when getCurrentPage returns
		// null, falls back to the launch intent.
		try{
			resultIntent = new Intent(ctx, IFActivity.getCurrentPage().getClass());
			// SINGLE_TOP reuses the page instance if it is already on top instead of stacking a
			// copy.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}catch(Exception e){
			resultIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			// CLEAR_TOP brings an existing launch activity forward and drops the activities above
			// it.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    ctx,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);

		mBuilder.setContentIntent(resultPendingIntent);
		
		mBuilder.setAutoCancel(true);
		
		mNotificationManager =
        		(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
	}
    
    /**
     * Chooses the small icon: ic_notification from API 21 up, ic_launcher below.
     */
    private int getIcon() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		return R.drawable.ic_notification; // for API 21 and above
    	} else {
    		return R.drawable.ic_launcher;
    	}
    }
}
