// Stand-in for Google Analytics' GoogleAnalytics (Play services analytics), written from the app's
// callers (TransitApplication.getDefaultTracker): makes the Tracker for a tracking id.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
