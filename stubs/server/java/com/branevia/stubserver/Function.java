package com.branevia.stubserver;

import org.json.JSONObject;

/**
 * One server function: takes the request's form parameters and returns the JSON answer
 * ({"status": ..., "errorcode": ..., "data": ...}). Calls run one at a time (under the server's
 * lock), so a function may read and change the in-memory state freely.
 */
public interface Function {

    JSONObject call(Request request) throws Exception;
}
