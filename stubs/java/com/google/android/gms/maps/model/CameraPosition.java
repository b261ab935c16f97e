// Stand-in for Google Play services' CameraPosition (maps model), written from the app's callers:
// the point the map camera looks at and its zoom level.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	/**
	 * Carries no tilt or bearing, which the Play services class also holds.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
