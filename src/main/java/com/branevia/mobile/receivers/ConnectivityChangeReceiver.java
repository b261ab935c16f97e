/*
 * On each broadcast it asks the ConnectivityManager for the active network at that moment,
 * ignoring the intent's extras, and reduces the answer to one boolean.
 */
package com.branevia.mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branevia.mobile.activities.IFActivity;

/**
 * Registered once on the application context by IFActivity for CONNECTIVITY_ACTION. Passes the
 * new connection state on to IFActivity, which refreshes the screen in front.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Same test IFActivity makes when a screen is created.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online; a null NetworkInfo, meaning no
		// active network, counts as offline.
		IFActivity.setNetworkState(netInfo != null && netInfo.isConnectedOrConnecting());
	}
}
