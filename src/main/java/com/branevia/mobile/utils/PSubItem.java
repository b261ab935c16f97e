package com.branevia.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named group of confirmation items parsed from JSON.
 */
public class PSubItem {
	private String name;
	private List<PConfirmationItem> items;

	public PSubItem(JSONObject jsonSubItem) throws JSONException {
		this.name = jsonSubItem.has("name")?jsonSubItem.getString("name"):null;
		items = new ArrayList<PConfirmationItem>();
		// A present "items" value that is not an array throws a JSONException. Non-object entries
		// are skipped, and items is never null.
		JSONArray jsonItems = jsonSubItem.has("items") ? jsonSubItem.getJSONArray("items") : null;
		if (jsonItems != null && jsonItems.length() > 0) {
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject jsonItem = jsonItems.optJSONObject(i);
				if (jsonItem != null) {
					PConfirmationItem citem = new PConfirmationItem(jsonItem);
					items.add(citem);
				}
			}
		}

	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller are seen here.
	 */
	public List<PConfirmationItem> getItems() {
		return this.items;
	}
}
