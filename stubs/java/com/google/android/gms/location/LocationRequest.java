// Stand-in for Google Play services' LocationRequest (location), written from the app's callers
// (GPSService): how much power a location request may use, which picks the Android provider that
// FusedLocationApi asks.
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		// Any int is kept here; the real setPriority throws IllegalArgumentException for an
		// unknown priority.
		this.priority = priority;
		return this;
	}

	/** GPS for anything more accurate than balanced; the network provider for balanced power or less. */
	String provider() {
		return priority < PRIORITY_BALANCED_POWER_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}
}
