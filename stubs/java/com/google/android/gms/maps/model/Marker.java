// Stand-in for Google Play services' Marker (maps model), written from the app's callers and
// android-maps-utils' MarkerManager: a marker on a GoogleMap holding its position, icon, title and
// visibility; remove() takes it off the map. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	// transient: like the real Marker (one binder interface), nothing here for Gson to walk into
	// when a model holding a Marker (TrackingMessage) is parsed
	private final transient List<Marker> mapMarkers;
	private final transient String title;
	private transient LatLng position;
	private transient BitmapDescriptor icon;
	private transient boolean visible;

	/** Made by GoogleMap.addMarker; mapMarkers is the map's list of markers. */
	public Marker(List<Marker> mapMarkers, MarkerOptions options) {
		this.mapMarkers = mapMarkers;
		this.position = options.position;
		this.icon = options.icon;
		this.visible = options.visible;
		this.title = options.title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * A null position is kept here; Play services rejects null in setPosition.
	 */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void remove() {
		mapMarkers.remove(this);
	}

	@Override
	public String toString() {
		return "Marker{" + title + " at " + position + "}";
	}
}
