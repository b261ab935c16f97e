/*
 * Gson reads the autocomplete JSON into one array of predictions, each keeping only its display
 * text and place id; any other key in the answer is dropped.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the places autocomplete service: the predicted places for the typed text.
 */
public class GoogleAutocompleteResult {
	@SerializedName("predictions")
	private GooglePredictionResult[] predictions;

	public GooglePredictionResult[] getPredictions() {
		// Null, not empty, when the answer has no "predictions" key.
		return predictions;
	}

	/**
	 * One predicted place. Also stored on its own as the route planner's search history.
	 */
	public static class GooglePredictionResult {
		@SerializedName("description")
		private String description;
		@SerializedName("place_id")
		private String placeId;

		public String getDescription() {
			return description;
		}

		public String getPlaceId() {
			return placeId;
		}
	}
}
