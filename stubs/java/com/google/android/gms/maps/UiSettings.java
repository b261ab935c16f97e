// Stand-in for Google Play services' UiSettings (maps), written from the app's callers
// (InfoFirstMapFragment, IFRoutePlanner): the map's control and gesture flags. While gestures are
// off, dragging the map view does not move the camera; the controls themselves are not drawn.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean gesturesEnabled = true;
	boolean zoomControlsEnabled = true;
	boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	/**
	 * One flag covers all gestures; Play services tracks each gesture on its own.
	 */
	public void setAllGesturesEnabled(boolean enabled) {
		gesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
