/*
 * Gson fills routes from the "data" key and leaves it null when the key is absent, so hasRoutes
 * and hasDeparture test for null before reading the array; getRoutes hands back the array itself.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * Whole answer of the route search: the routes found are the "data" array.
 */
public class GMRouteAPIResponse {
	@SerializedName("data")
	private GMRoute[] routes;

	public GMRoute[] getRoutes() {
		return routes;
	}

	public boolean hasRoutes() {
		return routes != null && routes.length > 0;
	}

	/**
	 * True when at least one route has legs whose first leg carries a departure time, which the
	 * Gantt chart needs to place it.
	 */
	public boolean hasDeparture() {
		if (routes != null) {
			for (GMRoute route : routes) {
				// Routes with null or empty legs are skipped rather than indexed.
				if (route.getLegs() != null && route.getLegs().length > 0 && route.getLegs()[0].getDepartureTime() != null) {
					return true;
				}
			}
		}
		return false;
	}
}
