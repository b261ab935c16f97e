/*
 * Runs three map lookups, each on its own new background thread: forward geocoding, reverse
 * geocoding and place details. Every method reads the session key from ApplicationSettings through
 * the given Activity and makes one blocking API call. It then passes the response to onSuccess
 * only when its status is SUCCESS, and to onFailure otherwise. The callbacks run directly on that
 * background thread, so callers must switch to the UI thread themselves before they touch views.
 */
package com.branevia.mobile.map.utils;

import android.app.Activity;

import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.ServerCallback;
import com.branevia.mobile.utils.ApplicationSettings;

import java.io.IOException;

public class GeoHelper {

	/**
	 * Returns at once; the result arrives later through cb.
	 */
	public static void getLocationFromAddresses(final Activity act, final String address, final ServerCallback<APIResponse> cb) {
	
		new Thread(new Runnable() {			
			@Override
			public void run() {	
				final APIResponse response = API.googleGeocode(address, ApplicationSettings.getSessionKey(act));			
				if(response.status == APIResponse.RequestStatus.SUCCESS) {
					cb.onSuccess(response);
				} else {
					cb.onFailure(response);
				}
			}
		}).start();
	}
	
	public static void getAddressesFromLocations(final Activity act, final String latitude, final String longitude, final ServerCallback<APIResponse> cb) throws IOException {
		new Thread(new Runnable() {			
			@Override
			public void run() {	
				final APIResponse response = API.googleReverseGeocode(latitude, longitude, ApplicationSettings.getSessionKey(act));
				if(response.status == APIResponse.RequestStatus.SUCCESS) {
					cb.onSuccess(response);
				} else {
					cb.onFailure(response);
				}
			}
		}).start();
	}
	
	public static void getPlacesDetail(final Activity act, final String placeId, final ServerCallback<APIResponse> cb) {
		new Thread(new Runnable() {			
			@Override
			public void run() {	
				final APIResponse response = API.googlePlacesDetail(placeId, ApplicationSettings.getSessionKey(act));
				if(response.status == APIResponse.RequestStatus.SUCCESS) {
					cb.onSuccess(response);
				} else {
					cb.onFailure(response);
				}
			}
		}).start();
	}

}
