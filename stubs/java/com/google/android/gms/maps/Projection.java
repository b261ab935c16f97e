// Stand-in for Google Play services' Projection (maps), written from the app's callers
// (TrackingMessage.animateMarker): maps LatLng to screen points of the map view and back with plain
// Web-Mercator at the camera's zoom (256 px tiles, the camera target at the view's centre).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	static final double TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private final double centreX;
	private final double centreY;
	private final double scale;
	private final int width;
	private final int height;

	/** A snapshot of the camera and the view size when GoogleMap.getProjection was called. */
	Projection(CameraPosition camera, int width, int height) {
		this.centreX = worldX(camera.target.longitude);
		this.centreY = worldY(camera.target.latitude);
		this.scale = TILE_SIZE * Math.pow(2, camera.zoom);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		// Bearing and tilt play no part in this stub, unlike the real projection, which follows a
		// rotated or tilted camera.
		double x = (worldX(location.longitude) - centreX) * scale + width / 2.0;
		double y = (worldY(location.latitude) - centreY) * scale + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = centreX + (point.x - width / 2.0) / scale;
		double y = centreY + (point.y - height / 2.0) / scale;
		return new LatLng(latitude(y), longitude(x));
	}

	/** Longitude to the world's x in [0, 1), west to east. */
	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude to the world's y in [0, 1], north to south. */
	static double worldY(double latitude) {
		double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
	}

	static double longitude(double worldX) {
		return worldX * 360 - 180;
	}

	static double latitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
	}
}
