// Stand-in for Google Play services' CameraUpdateFactory (maps), written from the app's callers
// (InfoFirstMapFragment, IFRoutePlanner): camera moves to a point at a zoom, or onto bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0);
	}

	/** The zoom is worked out when the update is applied, from the map view's size then. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, 0f, bounds, padding);
	}
}
