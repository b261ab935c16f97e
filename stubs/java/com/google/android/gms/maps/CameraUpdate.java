// Stand-in for Google Play services' CameraUpdate (maps), written from the app's callers: a camera
// move made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	static final float MAX_ZOOM = 21f;

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera after this update on a map view of the given size. Bounds are fitted, with the
	 * padding on each side, at the largest zoom that shows them whole (Web-Mercator, 256 px tiles);
	 * that needs a laid-out map view, so a zero size or a padding that leaves no room throws
	 * IllegalStateException.
	 */
	CameraPosition resolve(int width, int height) {
		if (bounds == null) {
			// The zoom is used as given here; the real map clamps it to its minimum and maximum
			// zoom.
			return new CameraPosition(target, zoom);
		}
		if (width == 0 || height == 0) {
			throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
		}
		int roomX = width - 2 * padding;
		int roomY = height - 2 * padding;
		if (roomX <= 0 || roomY <= 0) {
			throw new IllegalStateException("Map view too small for padding " + padding);
		}
		double west = Projection.worldX(bounds.southwest.longitude);
		double east = Projection.worldX(bounds.northeast.longitude);
		if (east < west) {
			east += 1; // bounds across the 180th meridian
		}
		double north = Projection.worldY(bounds.northeast.latitude);
		double south = Projection.worldY(bounds.southwest.latitude);
		double zoomX = Math.log(roomX / (Projection.TILE_SIZE * (east - west))) / Math.log(2);
		double zoomY = Math.log(roomY / (Projection.TILE_SIZE * (south - north))) / Math.log(2);
		float fit = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
		LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
		return new CameraPosition(centre, fit);
	}
}
