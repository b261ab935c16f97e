// Stand-in for Play services' InstanceID (iid), written from the app's callers
// (AuthUtils.registerDeviceForPushNotification): getToken gives this install's token for a sender
// and scope, made once (random) and kept in SharedPreferences, so later calls return the same one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		this.preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/** IOException is where the real one reports a failed fetch; making a token here cannot fail. */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		// extras are ignored here; the real getToken sends them with its token request.
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = preferences.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, token).commit();
		}
		return token;
	}
}
