// Stand-in for Google Play services' BitmapDescriptor (maps model), written from the app's callers:
// a marker image, held as the drawable resource id or the bitmap it was made from. Nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final int resourceId;
	final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}
}
