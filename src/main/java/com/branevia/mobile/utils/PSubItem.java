package com.branevia.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named group of confirmation items parsed from JSON. T is the item class: PConfirmationItem when
 * built from a JSONObject, models.ConfirmationItem when Gson fills a models.SubItem.
 */
public class PSubItem<T extends PConfirmationItem> {
	@SerializedName("name")
	private String name;
	@SerializedName("items")
	private List<T> items;

	// Constructor for Gson, which fills the fields from the same keys.
	protected PSubItem() {
	}

	@SuppressWarnings("unchecked")
	public PSubItem(JSONObject jsonSubItem) throws JSONException {
		this.name = jsonSubItem.has("name")?jsonSubItem.getString("name"):null;
		items = new ArrayList<T>();
		// A present "items" value that is not an array throws a JSONException. Non-object entries
		// are skipped, and items is never null.
		JSONArray jsonItems = jsonSubItem.has("items") ? jsonSubItem.getJSONArray("items") : null;
		if (jsonItems != null && jsonItems.length() > 0) {
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject jsonItem = jsonItems.optJSONObject(i);
				if (jsonItem != null) {
					PConfirmationItem citem = new PConfirmationItem(jsonItem);
					items.add((T) citem);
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
	public List<T> getItems() {
		return this.items;
	}
}
