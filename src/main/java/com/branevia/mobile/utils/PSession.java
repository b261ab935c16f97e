/*
 * Parses one session JSON object into an entry id, an exit time, lat, a reminder flag, operator
 * settings and confirmation items. It also keeps the original JSON text, which toString returns.
 */
package com.branevia.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSession {

	public static final String TAG = "PSession";
	private List<PConfirmationItem> confirmationItems = new ArrayList<PConfirmationItem>();
	private Integer entryId;
	private String enablereminders;
	private String exitTimeUTC;
	private JSONArray jsonConfirmationItems;
	private String lat;
	private OperatorSettings operatorSettings;
	private String sessionData;

	public PSession(JSONObject jsonSession) throws JSONException {
		this.sessionData = jsonSession.toString();
		
		// Each absent key leaves its field null; when entryid is present it must convert to an
		// int, or getInt throws JSONException.
		this.entryId = jsonSession.has("entryid")?jsonSession.getInt("entryid"):null;
		
		this.exitTimeUTC = jsonSession.has("exittime_utc")?jsonSession.getString("exittime_utc"):null;
		this.lat = jsonSession.has("lat")?jsonSession.getString("lat"):null;
		this.enablereminders = jsonSession.has("enablereminders")?jsonSession.getString("enablereminders"):null;
	    
		// operatorSettings stays null when zone_data is missing or holds no operator_settings
		// object.
		if(jsonSession.optJSONObject("zone_data")!=null){
	    	JSONObject zoneData = jsonSession.optJSONObject("zone_data");
	    	JSONObject operatorSettingsJson = zoneData.optJSONObject("operator_settings");
	    	if(operatorSettingsJson!=null){
	    		this.operatorSettings = new OperatorSettings(operatorSettingsJson);
	    	}
	    }else{
	    	this.operatorSettings = null;
	    }
		
		
		jsonConfirmationItems = jsonSession.optJSONArray("confirmationitems");
		// Array entries that are not JSON objects are skipped, so confirmationItems can be shorter
		// than the array.
		if (jsonConfirmationItems != null && jsonConfirmationItems.length() > 0) {
			for (int i = 0; i < jsonConfirmationItems.length(); i++) {
				JSONObject jsonConfirmationItem = jsonConfirmationItems.optJSONObject(i);
				if (jsonConfirmationItem != null) {
					confirmationItems.add(new PConfirmationItem(
							jsonConfirmationItem));
				}
			}
		}
	}

	
	
	
	@Override
	public String toString() {
		return sessionData;
		
	}




	public int getEntryId() {
		return entryId;
	}

	

	public String getLat() {
		return lat;
	}
	public String getEnablereminders() {
		return enablereminders;
	}




	public OperatorSettings getOperatorSettings() {
		return operatorSettings;
	}




	public String getExittimeInUTC() {
		return exitTimeUTC;
	}




	
}
