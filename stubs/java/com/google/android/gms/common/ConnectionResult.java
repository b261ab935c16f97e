// Stand-in for Google Play services' ConnectionResult (common), written from the app's callers
// (IFRoutePlanner, GPSService): the outcome codes of a Play services check or connection.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private ConnectionResult() {
	}
}
