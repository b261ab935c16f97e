/*
 * Requests transit routes between two coordinates. getData copies the caller's params into the
 * names the API expects, then adds the operator id and a time bound chosen by the leave mode. It
 * then calls the gettransitroutes function on a new thread and hands the response back on the UI
 * thread.
 */
package com.branevia.mobile.map.utils;

import android.app.Activity;
import android.content.Context;

import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.ServerCallback;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;
import com.branevia.mobile.transit.utils.TimeMode;
import com.branevia.mobile.utils.ApplicationSettings;

import java.util.HashMap;

public class RouteDataHandler implements MapDataHandler {

	@Override
	public void getData(final Context c, HashMap<String, String> params, InfoFirstMapFragment map, final ServerCallback cb) {
		final String sessionKey = ApplicationSettings.getSessionKey(c);
		
		String from = params.get("fromCoords");
		String to = params.get("toCoords");
		String departureTime = params.get("departureTime");
		// Enum.valueOf throws if leaveMode is missing or is not an exact constant name, and it
		// does so before any request starts.
		TimeMode mode = TimeMode.valueOf(params.get("leaveMode"));
		
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("origin", from);
		parameters.put("destination", to);
		parameters.put("decodePolylines", "0");
		parameters.put("operatorId", Integer.toString(ApplicationSettings.getOperatorId(c)));
		// Only ARRIVE_BY and LEAVE_AT add a time, so any other mode, such as LEAVE_NOW, sends
		// neither arrival_time nor departure_time.
		if(mode == TimeMode.ARRIVE_BY) {
			parameters.put("arrival_time", departureTime);
		} else if(mode == TimeMode.LEAVE_AT) {
			parameters.put("departure_time", departureTime);
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The context must be an Activity, because the result is posted through
				// runOnUiThread after this blocking call returns.
				final APIResponse response = API.callApiFunction("transit/gettransitroutes", parameters, sessionKey);
				((Activity)c).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Success here depends on a non-null response body, not on the status
						// field.
						if(response.response != null) {	
							cb.onSuccess(response);
						} else {
							cb.onFailure(response);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Maps a mode to its request parameter name; LEAVE_NOW also gives departure_time, and a null
	 * mode throws in the switch.
	 */
	private String getStringForLeaveMode(TimeMode mode) {
		String retval = null;
		switch(mode) {
		case ARRIVE_BY:
			retval = "arrival_time";
			break;
		case LEAVE_AT:
			retval = "departure_time";
			break;
		case LEAVE_NOW:
			retval = "departure_time";
			break;
		}
		return retval;
	}

}
