/*
 * Holder pairing a success or failure status with a JSON body.
 */
package com.branevia.mobile.api;

import org.json.JSONObject;

public class APIResponse {

    public enum RequestStatus {SUCCESS, FAILURE;}

    public RequestStatus status;
    public JSONObject response;

}
