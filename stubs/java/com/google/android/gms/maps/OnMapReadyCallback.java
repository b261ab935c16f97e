// Stand-in for Google Play services' OnMapReadyCallback (maps), written from the app's callers
// (InfoFirstMapFragment): what MapFragment.getMapAsync hands the GoogleMap to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
