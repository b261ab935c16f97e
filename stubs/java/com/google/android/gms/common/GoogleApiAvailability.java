// Stand-in for Google Play services' GoogleApiAvailability (common), written from the app's
// callers (IFRoutePlanner.hasPlayServices): the stand-in services are always present, so the check
// answers SUCCESS; only a missing service would be an error the user can fix.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Only SERVICE_MISSING counts here; the real library also counts codes such as
	 * service-disabled and update-required as resolvable.
	 */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** Shows a dialog naming the error when the user can fix it; false otherwise. */
	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		if (!isUserResolvableError(errorCode)) {
			return false;
		}
		new AlertDialog.Builder(activity)
				.setMessage("Google Play services is missing (error " + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return true;
	}
}
