// Stand-in for Google Cloud Messaging's GcmListenerService (Play services gcm), written from the
// app's callers (PNotificationReceiver): a Service that, for each start, hands the extras of the
// intent to onMessageReceived, with the sender taken from the "from" extra, then stops that start.
// The push sender itself is not rebuilt: starting the service with such an intent delivers a push.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmListenerService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any intent is taken as a message here, whatever its action; the real service handles
		// only the push-receive action.
		if (intent != null) {
			Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
		Log.d("GcmListenerService", "message from " + from + ": " + data.keySet());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
