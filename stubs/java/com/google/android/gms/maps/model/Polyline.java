// Stand-in for Google Play services' Polyline (maps model), written from the app's callers
// (IFRoutePlanner): a line on a GoogleMap holding its points, colour, width and visibility;
// remove() takes it off the map. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> mapPolylines;
	private final int color;
	private final float width;
	/**
	 * Nothing here reads points, colour or width back, unlike Play services, which has getPoints,
	 * getColor and getWidth.
	 */
	private List<LatLng> points;
	private boolean visible = true;

	/** Made by GoogleMap.addPolyline; mapPolylines is the map's list of lines. */
	public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
		this.mapPolylines = mapPolylines;
		this.points = new ArrayList<>(options.points);
		this.color = options.color;
		this.width = options.width;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<>(points);
	}

	public void remove() {
		mapPolylines.remove(this);
	}

	@Override
	public String toString() {
		return "Polyline{" + points.size() + " points, color=#" + Integer.toHexString(color) + ", width=" + width + "}";
	}
}
