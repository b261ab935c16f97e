/*
 * Contract for fetching one kind of map data. It is given a Context, the request parameters and
 * the target map fragment, and reports through a raw ServerCallback.
 */
package com.branevia.mobile.map.utils;

import android.content.Context;

import com.branevia.mobile.api.ServerCallback;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;

import java.util.HashMap;

/**
 * Loads data for the map from the server and hands the answer to the callback.
 */
public interface MapDataHandler {
	void getData(Context c, HashMap<String, String> params, InfoFirstMapFragment map, ServerCallback cb);
}
