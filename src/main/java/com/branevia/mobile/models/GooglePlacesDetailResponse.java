/*
 * Static nested classes mirror the JSON's nesting, so a coordinate is reached through
 * getData().getGeometry().getLocation(), and each level is null when its key is missing; the outer
 * status and the place come from the same answer.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * Server answer to a place detail lookup: the status carried in the body and the place found.
 */
public class GooglePlacesDetailResponse {
	@SerializedName("status")
	private int status;
	@SerializedName("data")
	private GooglePlacesDetail data;

	public int getStatus() {
		return status;
	}

	public GooglePlacesDetail getData() {
		return data;
	}

	/**
	 * A place with its address and position. Also parsed on its own from geocoding answers.
	 */
	public static class GooglePlacesDetail {
		@SerializedName("geometry")
		private Geometry geometry;
		@SerializedName("formatted_address")
		private String formattedAddress;

		public Geometry getGeometry() {
			return geometry;
		}

		public String getFormattedAddress() {
			return formattedAddress;
		}
	}

	public static class Geometry {
		@SerializedName("location")
		private Location location;

		public Location getLocation() {
			return location;
		}
	}

	/**
	 * Coordinates are kept as text (Gson also reads JSON numbers into it); callers parse them.
	 */
	public static class Location {
		@SerializedName("lat")
		private String lat;
		@SerializedName("lng")
		private String lng;

		public String getLat() {
			return lat;
		}

		public String getLng() {
			return lng;
		}
	}
}
