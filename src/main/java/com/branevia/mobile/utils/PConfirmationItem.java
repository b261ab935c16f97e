package com.branevia.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------
//
//    PConfirmationItem
//       Class that represents an item that is displayed on the confirmation screen
//
//-----------------------------------

public class PConfirmationItem {

    // Instance variables.
    private String label;
    private String value;

    // Constructor from JSON
    public PConfirmationItem(JSONObject json) throws JSONException {
        // A missing key leaves its field null rather than throwing, so either getter may return
        // null.
        label = (json.has("namelabel") ? json.getString("namelabel") : null);
        value = (json.has("namevalue") ? json.getString("namevalue") : null);
    }


    // GETTERS
    // -------
    public String getLabel() {
        return label;
    }


    public String getValue() {
        return value;
    }
}
