/*
 * Builds one HTTP request against a fixed URL from a shared parameter map and sends it
 * synchronously with the shared OkHttp client. Callers construct it with the URL and session key,
 * then may add parameters and set the method, encryption and logging. After that they call execute
 * and read getResponse. execute skips the call when offline. Otherwise it adds location and
 * default parameters, then sends them as a query string for GET or as a form body for POST, PUT
 * and DELETE. The network call blocks the calling thread.
 */
package com.branevia.mobile.api;

import com.google.gson.Gson;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.crypto.EncryptionUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIRequest {

    public enum RequestMethod{GET, POST, PUT, DELETE};

    private OkHttpClient client = API.getClient();
    private String url;
    private String sessionKey;
    private RequestMethod requestMethod = RequestMethod.POST;
    /**
     * Form field name that carries the encrypted JSON when encryptParams is set.
     */
    private String encryptedName = "chloe";
    private boolean logRequest = true;

    private boolean encryptParams = false;

    /**
     * Filled by callers first; location and default values are added at send time and replace
     * caller entries with the same keys.
     */
    private HashMap<String, String> requestParams = new HashMap<>();
    /**
     * Raw body set by get or post; stays null when offline or when the call throws IOException.
     */
    private String response;

    public APIRequest(String url, String sessionKey) {
        this.url = url;
        this.sessionKey = sessionKey;
    }

    public String getResponse() {
        // no response when offline or when the request failed
        if (response == null) return null;
        // Trims the body and strips Unicode control and format characters, e.g. a leading
        // byte-order mark, then stores the cleaned text back.
        response = response.trim().replaceAll("\\p{C}","");
        if (logRequest) PLog.e("Response: " + response);
        return response;
    }

    private void addDefaultParams() {
        requestParams.put("whitelabel_operator_id", String.valueOf(ApplicationSettings.getOperatorId(TransitApplication.getCustomAppContext())));
        // String concatenation turns a null session key into the text "null".
        requestParams.put("ppsessiondata", "" + sessionKey);
        requestParams.put("country_iso_code", ApplicationSettings.getCountryIsoCode(TransitApplication.getCustomAppContext()));
        requestParams.put("locale", CountryHelper.getLocale(TransitApplication.getCustomAppContext()).toString());
        requestParams.put("sess_uuid", ApplicationSettings.getSessionId(TransitApplication.getCustomAppContext()));
        requestParams.put("app_uuid", ViewUtils.getInstallationId());

        String ppverifiedparker = ApplicationSettings.getVerificationKey(TransitApplication.getCustomAppContext());
        // Sent only when a verification key is stored.
        if (ppverifiedparker != null) requestParams.put("ppverifiedparker", ppverifiedparker);
    }

    public void addGPSInfo() {
        String latitude = ApplicationSettings.getUserLatitude(TransitApplication.getCustomAppContext());
        String longitude = ApplicationSettings.getUserLongitude(TransitApplication.getCustomAppContext());
        String accuracy = ApplicationSettings.getLocationAccuracy(TransitApplication.getCustomAppContext());

        // Coordinates are sent only if both are non-empty; otherwise "location" is set to
        // "undefined".
        if(latitude != null && longitude != null && latitude.length() > 0 && longitude.length() > 0) {
            requestParams.put("lat", latitude);
            requestParams.put("lng", longitude);
            if (accuracy != null && accuracy.length() > 0)
                requestParams.put("acc", accuracy);
        } else {
            requestParams.put("location", "undefined");
        }
    }

    public void addParam(String name, String value) {
        if (value != null)
            requestParams.put(name, value);
    }

    public void addParams(HashMap<String, String> parameters) {
        if (requestParams == null) return;
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            if (param.getValue() != null) {
                requestParams.put(param.getKey(), param.getValue());
            }
        }
    }

    public void execute() {
        // When offline no request is made and getResponse returns null.
        if(API.isNetworkConnected()){
            makeRequest();
        } else {
            response = null;
        }
    }

    private void makeRequest() {
        // Runs after all caller additions, so keys such as "lat" or "locale" set by a caller are
        // overwritten.
        addGPSInfo();
        addDefaultParams();
        switch (requestMethod) {
            case GET:
                get(getRequestURL());
                break;
            case POST:
            case PUT:
            case DELETE:
                post(getRequestBody());
                break;
        }
    }

    private String getRequestURL() {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(this.url).newBuilder();
        for (Map.Entry<String, String> param : requestParams.entrySet()) {
            if (param.getValue() != null)
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        return urlBuilder.build().toString();
    }

    private FormBody getRequestBody() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // The whole map becomes JSON, is encrypted, and is sent as one field; no parameter goes
        // out in plain form.
        if (encryptParams) {
            String formJson = new Gson().toJson(requestParams);
            String encryptedParams = EncryptionUtil.encryptParams(formJson);
            bodyBuilder.add(encryptedName, encryptedParams);
        } else {
            for (Map.Entry<String, String> param : requestParams.entrySet()) {
                if (param.getValue() != null)
                    bodyBuilder.add(param.getKey(), param.getValue());
            }
        }
        return bodyBuilder.build();
    }

    public void post(RequestBody requestBody) {
        Request request = new Request.Builder()
                .url(this.url)
                // PUT and DELETE send the same form body under their own method
                .method(requestMethod == RequestMethod.GET ? "POST" : requestMethod.name(), requestBody)
                .build();
        if (logRequest) {
            PLog.i("Request: " + this.url);
            // only parameter names, the values contain session keys
            PLog.i("Parameters:" + requestParams.keySet());
        }
        try {
            // The body is stored whatever the HTTP status; on IOException response keeps its
            // earlier value.
            Response callResponse = client.newCall(request).execute();
            response = callResponse.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the full URL with the query already built, and logs nothing.
     */
    public void get(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response callResponse = client.newCall(request).execute();
            response = callResponse.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setEncryptParams(boolean encryptParams) {
        this.encryptParams = encryptParams;
    }

    public void setEncryptedName(String encryptedName) {
        this.encryptedName = encryptedName;
    }

    public void setLogRequest(boolean logRequest) {
        this.logRequest = logRequest;
    }
}
