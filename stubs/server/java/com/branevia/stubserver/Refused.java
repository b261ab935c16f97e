package com.branevia.stubserver;

import org.json.JSONObject;

/**
 * Thrown by a function (or by Request.parker()) to end the call with an error answer.
 */
public class Refused extends RuntimeException {

    final JSONObject answer;

    public Refused(JSONObject answer) {
        super(answer.toString());
        this.answer = answer;
    }
}
