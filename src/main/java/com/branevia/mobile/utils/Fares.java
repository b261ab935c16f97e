package com.branevia.mobile.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.models.Fare;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Caches the fare list for one route in the "BraneViaFares" preferences file. It is served
 * only while the route matches and the entry is younger than CACHE_TIMEOUT.
 */
public class Fares {
	// Singleton Settings
	private static final String SETTINGS_NAME =  "BraneViaFares";

	private static final String CACHED_ROUTE = "CACHED_ROUTE";
	private static final String CACHED_TIME = "CACHED_TIME";
	private static final String CACHED_FARE_JSON = "CACHED_FARE_JSON";
	/**
	 * 60 * 1000 * 10 = 600000 ms.
	 */
	protected static final long CACHE_TIMEOUT =  60 * 1000 * 10; // ten minutes

	// Methods
	public static boolean hasValidCache(String Route) {
		String CachedRoute = getCachedRoute();
		String CachedTime = getCachedTime();

		boolean routeMatch;
		// A null route matches only a null cached route, so an entry stored for a named route is
		// never served to a null request, and the reverse.
		if(Route == null){
			if(CachedRoute == null){
				routeMatch = true;
			}
			else{
				routeMatch = false;
			}
		} else{
			routeMatch = Route.equals(CachedRoute);
		}

		// Check if the cached route matches the route we want
		if(!routeMatch){
			return false;
		}

        // See if the cache date has expired
        return IFToolBox.isCacheValid(CachedTime, CACHE_TIMEOUT);
	}

	public static Fare[] getFares(String Route) {
		boolean cacheValid = hasValidCache(Route);

		Gson gson = IFToolBox.newGson();
		Context context = TransitApplication.getCustomAppContext();
		
		Fare[] ResultingFareArray = null;
		// When the cache is valid but its JSON is missing or unparseable, this returns null; it
		// does not fall back to the API.
		if (cacheValid) {
			// Cache is valid. We can serve this bad boy from the cache
			String CachedFaresJson = getCachedFareJson();
			if(CachedFaresJson != null){
				try{
					ResultingFareArray = gson.fromJson(CachedFaresJson, Fare[].class);
				}catch(Exception e){
					PLog.e("Error while serving from cache :: " + e.getMessage());
					ResultingFareArray = null;
				}
			}
		} else {
			HashMap<String, String> Variables = new HashMap<String, String>();
			Variables.put("operatorId", "" + ApplicationSettings.getOperatorId(context));

			APIResponse ReqResponse = API.callApiFunction("transit/getfares", Variables, ApplicationSettings.getSessionKey(context));
			
			if(ReqResponse != null && ReqResponse.response != null){
			
				try {
					JSONObject ResponseJson = ReqResponse.response;
					// optInt yields 0 when "status" is absent, so such a response counts as a
					// failure and returns null.
					int ResultStatus = ResponseJson.optInt("status");
					// Check the results
					if (ResultStatus == 200) {
						// Grab the data
						String FareJsonString = ResponseJson.getJSONArray("data").toString();
						
						ResultingFareArray = gson.fromJson(FareJsonString, Fare[].class);
						
						// Lets not cache an empty array!
						if(ResultingFareArray != null && ResultingFareArray.length > 0){
							setCachedFareJson(FareJsonString);
							setCachedRoute(Route);
							// All three keys are written together only after a successful
							// non-empty fetch; invalidateCache clears the same three.
							setCachedTime(IFToolBox.getLastLoadMeta());
						} else{
							ResultingFareArray = null;
						}
					}
				} catch (Exception e) {
					PLog.e("Error while fetching fares! " + e.getMessage());
					ResultingFareArray = null;
				}
			}
		}
		
		return ResultingFareArray;
	}

	private static SecurePreferences getSecurePreferences(){
		// Get the Secure Prefrences object from the TX App Class
		Context context = TransitApplication.getCustomAppContext();
		return new SecurePreferences(context, SETTINGS_NAME, "PREFERENCES_KEY_PLACEHOLDER", true);
	}

	// Setters
	private static void setCachedRoute(String Route) {
		getSecurePreferences().put(CACHED_ROUTE, Route);
	}

	private static String getCachedRoute() {
		return getSecurePreferences().getString(CACHED_ROUTE, null);
	}

	private static void setCachedTime(String d) {
		getSecurePreferences().put(CACHED_TIME, d);
	}

	private static String getCachedTime() {
		return getSecurePreferences().getString(CACHED_TIME, null);
	}

	private static void setCachedFareJson(String Json) {
		getSecurePreferences().put(CACHED_FARE_JSON, Json);
	}

	private static String getCachedFareJson() {
		return getSecurePreferences().getString(CACHED_FARE_JSON, null);
	}

	public static void invalidateCache(){
		setCachedRoute(null);
		setCachedTime(null);
		setCachedFareJson(null);
	}
}
