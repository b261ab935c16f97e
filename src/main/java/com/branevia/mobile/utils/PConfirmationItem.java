package com.branevia.mobile.utils;

import com.google.gson.annotations.SerializedName;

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
    @SerializedName("namelabel")
    private String label;
    @SerializedName("namevalue")
    private String value;

    // Constructor for Gson, which fills the fields from the same keys (see models.ConfirmationItem)
    protected PConfirmationItem() {
    }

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


    public String getNameLabel() {
        return label;
    }


    public String getNameValue() {
        return value;
    }
}
