// Stand-in for Google Analytics' Tracker (Play services analytics), written from the app's callers
// (IFActivity; made by GoogleAnalytics.newTracker in TransitApplication): keeps every hit it is
// sent, with its tracking id ("&tid") and the screen name set at the time ("&cd"); nothing goes
// over the network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private final List<Map<String, String>> hits = new ArrayList<>();
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(params);
		hit.put("&tid", trackingId);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		hits.add(hit);
	}
}
