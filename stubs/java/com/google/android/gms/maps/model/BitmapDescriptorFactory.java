// Stand-in for Google Play services' BitmapDescriptorFactory (maps model), written from the app's
// callers (IFRoutePlanner, TrackingMessage, TransitMapUtils): makes a BitmapDescriptor from a
// drawable resource or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/**
	 * Works without maps initialization; in Play services this factory throws until maps are
	 * initialized.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(0, image);
	}
}
