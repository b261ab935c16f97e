// Stand-in for Google Play services' PolylineOptions (maps model), written from the app's callers
// (IFRoutePlanner): the points, colour and width a new Polyline starts with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<>();
	int color = 0xff000000;
	float width = 10f;

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> more) {
		for (LatLng point : more) {
			points.add(point);
		}
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
