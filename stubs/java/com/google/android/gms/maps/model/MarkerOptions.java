// Stand-in for Google Play services' MarkerOptions (maps model), written from the app's callers:
// the position, icon, visibility and title a new Marker starts with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	boolean visible = true;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
