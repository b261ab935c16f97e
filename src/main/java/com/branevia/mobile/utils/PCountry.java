package com.branevia.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------
//
//    PCountry
//         Class that represents a country
//
//-----------------------------------

public class PCountry extends PLocation {


    // Instance variables.
    private String isoCode;


    // Constructor from JSON
    public PCountry(JSONObject jsonObject) throws JSONException {
        // optString yields "" for a missing key, so an absent isoCode or name is empty, not null.
        isoCode = jsonObject.optString("iso_code");
        name = jsonObject.optString("name");
    }


    // GETTERS
    // -------
    public String getIsoCode() {
        return isoCode;
    }

}
