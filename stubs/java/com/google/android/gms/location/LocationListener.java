// Stand-in for Google Play services' fused LocationListener (location), written from the app's
// callers (GPSService): receives the fixes FusedLocationApi hands on.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
