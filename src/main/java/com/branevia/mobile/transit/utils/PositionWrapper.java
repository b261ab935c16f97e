/*
 * Ties one address text field and one map marker to a single coordinate, and keeps them in step
 * through three lookups: resolving a place id, geocoding typed text, and reverse geocoding the
 * stored coordinate. Each lookup first runs a started step on the UI thread that lowers
 * resolveAddress and clears and disables the field. It then ends with a success or failure step
 * that re-enables the field, raises resolveAddress again and reports to the CallBack.
 * resolveAddress is the shared gate: the text watcher and the editor-action listener forward
 * changes only while it is true. Because of that, text written by the code itself (geocoding,
 * swap, restoreFromBundle) is not reported as user entry. Reverse geocoding is posted through a
 * Handler, so cancelGeocoding can either remove it before it runs or mute its response through
 * requestedStop.
 */
package com.branevia.mobile.transit.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.ServerCallback;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.map.utils.GeoHelper;
import com.branevia.mobile.models.GooglePlacesDetailResponse;
import com.branevia.mobile.utils.PLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionWrapper {

    public static final String TAG = "PositionWrapper";

    /**
     * The geocoding callbacks always arrive through runOnUiThread. pWasSuccess is true only when a
     * result was actually applied. pApiHitSuccess is false only when the request itself failed, not
     * when it returned no match.
     */
    public interface CallBack {
        void onStartedGeocoding();
        void onCompletedGeocoding(boolean pApiHitSuccess, boolean pWasSuccess);
        void onFormFieldEntry(CharSequence s);
        void onFormFieldEmpty();
        void onFormFieldDone(String s);
    }

    private EditText editText;
    private Marker marker;
    /**
     * Null until a lookup succeeds or a value is set through setPosition, swap or
     * restoreFromBundle; reverseGeocoder reads it when it runs, not when it is posted.
     */
    private LatLng position;
    private Activity activity;
    private Handler handler;
    private CallBack callBack;
    /**
     * Gate checked by both listeners; while false, text changes and Done/Search actions are not
     * passed to the callback.
     */
    private boolean resolveAddress;
    /**
     * Checked by the reverse-geocode response handlers before they touch the UI, so a request
     * already sent can still be silenced after cancelGeocoding.
     */
    private boolean requestedStop;

    public PositionWrapper(Activity pActivity, Marker pMarker, EditText pEditText,
                           CallBack pCallBack) {
        this.activity = pActivity;
        this.marker = pMarker;
        this.position = null;
        // The no-argument Handler binds to the looper of the thread that builds the wrapper, so
        // reverseGeocoder later runs on that thread.
        this.handler = new Handler();
        this.editText = pEditText;
        this.callBack = pCallBack;

        // editTextWatcher and actionListener are instance field initializers, which run before the
        // constructor body, so both are already set when registered here.
        this.editText.addTextChangedListener(editTextWatcher);
        this.editText.setOnEditorActionListener(actionListener);

        // Starts true so the callback hears the user's typing from the first keystroke.
        this.resolveAddress = true;
        this.requestedStop = false;
    }

    // Call this method to parse google place details and resolve the place_id token
    public void fetchCoordinates(final String pPlaceId) {
        // The started step is queued before the request is sent, so the field is cleared and
        // disabled while the lookup is pending.
        onGeocodeStarted();

        GeoHelper.getPlacesDetail(activity, pPlaceId, new ServerCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse pResponse) {

                try {
                    // The response is turned back into JSON text and mapped by Gson onto the
                    // detail model. A missing nested object or an unparsable coordinate throws,
                    // and the catch below turns that into a failure that still counts as a
                    // successful request.
                    GooglePlacesDetailResponse detailResponse = new Gson().fromJson(
                            pResponse.response.toString(), GooglePlacesDetailResponse.class);

                    // This is the status field inside the response body, not the outcome of the
                    // network call; onFailure handles the network side.
                    if (detailResponse.getStatus() == 200) {
                        GooglePlacesDetailResponse.GooglePlacesDetail data = detailResponse.getData();
                        if (data.getGeometry() != null) {
                            String latitude = data.getGeometry().getLocation().getLat();
                            String longitude = data.getGeometry().getLocation().getLng();
                            // Coordinates arrive as strings; a non-numeric value makes parseDouble
                            // throw, which the catch below treats as no match.
                            LatLng pos = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                            onGeocodeSuccess(pos, data.getFormattedAddress());

                        } else {
                            // The request worked but gave no geometry, so the failure is reported
                            // with pApiHitSuccess true.
                            onGeocodeFailure(true);
                        }

                    } else {
                        onGeocodeFailure(true);
                    }

                } catch (Exception e) {
                    PLog.e(TAG, "Error while resolving place id :: " + pPlaceId + " | " + e.getMessage());
                    onGeocodeFailure(true);
                }
            }

            @Override
            public void onFailure(APIResponse pResponse) {
                PLog.e(TAG, "Error while resolving place id :: " + pPlaceId);
                // Only this path reports pApiHitSuccess false, because the request itself failed.
                onGeocodeFailure(false);
            }
        });
    }

    // Call this method to force a geocode of the address within
    public void forceGeocode(final String pAddress) {
        onGeocodeStarted();

        // The address search can return several matches; only the first element of the data array
        // is used below.
        GeoHelper.getLocationFromAddresses(activity, pAddress, new ServerCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse pResponse) {
                try {
                    // Unlike fetchCoordinates, success is judged by the APIResponse status enum
                    // rather than by a status code in the body.
                    if (pResponse.status == APIResponse.RequestStatus.SUCCESS) {
                        // optJSONArray gives null when data is missing or is not an array, and the
                        // check treats that the same as an empty list.
                        JSONArray resList = pResponse.response.optJSONArray("data");
                        if (resList != null && resList.length() > 0) {
                            GooglePlacesDetailResponse.GooglePlacesDetail place = new Gson().fromJson(
                                    resList.getJSONObject(0).toString(),
                                    GooglePlacesDetailResponse.GooglePlacesDetail.class);

                            if (place.getGeometry() != null) {
                                String latitude = place.getGeometry().getLocation().getLat();
                                String longitude = place.getGeometry().getLocation().getLng();
                                LatLng pos = new LatLng(
                                        Double.parseDouble(latitude), Double.parseDouble(longitude));
                                onGeocodeSuccess(pos, place.getFormattedAddress());

                            } else {
                                onGeocodeFailure(true);
                            }

                        } else {
                            onGeocodeFailure(true);
                        }

                    } else {
                        onGeocodeFailure(true);
                    }

                } catch (Exception e) {
                    PLog.e(TAG, "Error while resolving address :: " + pAddress + " | " + e.getMessage());
                    onGeocodeFailure(true);
                }
            }

            @Override
            public void onFailure(APIResponse pResponse) {
                PLog.e(TAG, "Error while resolving address :: " + pAddress);
                onGeocodeFailure(false);
            }
        });
    }

    /**
     * Runs on the UI thread even when called from a network callback, because it changes the
     * EditText.
     */
    private void onGeocodeStarted() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stop reacting to text changes while the location is fetched
                setResolveAddress(false);

                // Clear the field and show a fetching hint
                editText.setText("");
                // The hint is only visible because the text was just emptied.
                editText.setHint(StringUtil.getString(R.string.info_first_hint_fetching_location));
                editText.setEnabled(false);
                if (callBack != null) {
                    callBack.onStartedGeocoding();
                }
            }
        });
    }

    /**
     * The address text is written while resolveAddress is still false, from the started step, so
     * the watcher does not report it as user entry; the gate is raised only afterwards.
     */
    private void onGeocodeSuccess(final LatLng pos, final String pAddress) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText(pAddress);
                editText.setEnabled(true);
                // Goes through setPosition so the marker moves together with the stored
                // coordinate.
                setPosition(pos);
                setResolveAddress(true);
                if (callBack != null) {
                    callBack.onCompletedGeocoding(true, true);
                }
            }
        });
    }

    /**
     * Clears the text and the coordinate together; setPosition(null) hides the marker rather than
     * leaving it at a stale point.
     */
    private void onGeocodeFailure(final boolean pApiHitSuccess) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText("");
                editText.setEnabled(true);
                setPosition(null);
                setResolveAddress(true);
                if (callBack != null) {
                    callBack.onCompletedGeocoding(pApiHitSuccess, false);
                }
            }
        });
    }

    // Call this method to start a reverse geocoder using the current coordinates
    public void fetchAddress() {
        // Removing before posting keeps at most one queued copy of reverseGeocoder, so repeated
        // calls collapse into one lookup.
        this.handler.removeCallbacks(reverseGeocoder);
        // Cleared so that an earlier cancelGeocoding does not silence the new lookup's response.
        this.requestedStop = false;
        this.handler.post(reverseGeocoder);
    }

    // Call this to stop any pending reverse geocode task
    public void cancelGeocoding() {
        // removeCallbacks only drops a post that has not run yet; for a request already in flight,
        // this flag makes its handlers skip the UI update.
        this.requestedStop = true;
        this.handler.removeCallbacks(reverseGeocoder);
    }

    private Runnable reverseGeocoder = new Runnable() {
        @Override
        public void run() {

            // Without a coordinate it returns without the started step or any callback, so the
            // field is left untouched.
            if (position == null) {
                return;
            }

            onReverseGeocodeStarted();

            try {
                // Coordinates are sent as Double.toString text, for example 48.85 becomes "48.85".
                GeoHelper.getAddressesFromLocations(activity, Double.toString(position.latitude),
                        Double.toString(position.longitude), new ServerCallback<APIResponse>() {
                            @Override
                            public void onSuccess(APIResponse pResponse) {
                                if (!requestedStop) {
                                    JSONObject response = pResponse.response;

                                    try {
                                        // optInt yields 0 when status is absent, so a body without
                                        // a status counts as a failure that still reached the
                                        // server.
                                        if (response.optInt("status") == 200) {
                                            JSONArray resList = response.optJSONArray("data");

                                            if (resList != null && resList.length() > 0) {
                                                // optString returns an empty string when
                                                // formatted_address is missing, which the next check
                                                // treats as no match.
                                                String address = resList.optJSONObject(0).optString("formatted_address");
                                                if (address != null && !"".equals(address)) {
                                                    onReverseGeocodeSuccess(address);
                                                } else {
                                                    onReverseGeocodeFailure(true);
                                                }
                                            } else {
                                                onReverseGeocodeFailure(true);
                                            }

                                        } else {
                                            onReverseGeocodeFailure(true);
                                        }

                                    } catch (Exception e) {
                                        PLog.e(TAG, "Error while processing response for position :: " + position);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(APIResponse pResponse) {
                                if (!requestedStop) {
                                    PLog.e(TAG, "Geocode failed for position :: " + position);
                                    onReverseGeocodeFailure(false);
                                }
                            }
                        });
            } catch (Exception e) {
                // Only exceptions thrown while the request is being issued land here; the response
                // arrives later through the callbacks above.
                PLog.e(TAG, "Error thrown by GeoHelper :: " + e.getMessage());
            }
        }
    };

    /**
     * Mirrors onGeocodeStarted but shows the address-fetching hint. The gate is lowered before the
     * text is cleared, so the clearing does not trigger onFormFieldEmpty.
     */
    private void onReverseGeocodeStarted() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inform the geocoder that we are resolving the address
                // Also prevent further async geo-coding
                resolveAddress = false;

                // Disable the field and show a fetching hint
                editText.setEnabled(false);
                editText.setHint(StringUtil.getString(R.string.info_first_hint_fetching_address));
                editText.setText("");
                if (callBack != null) {
                    callBack.onStartedGeocoding();
                }
            }
        });
    }

    private void onReverseGeocodeSuccess(final String pAddress) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText(pAddress);
                editText.setEnabled(true);
                // The stored position is the input of this lookup and is left as is; only the
                // marker is moved to it.
                marker.setPosition(position);
                resolveAddress = true;
                if (callBack != null) {
                    callBack.onCompletedGeocoding(true, true);
                }
            }
        });
    }

    /**
     * Unlike the forward-geocoding failure, this keeps the stored position and the marker and only
     * empties the text.
     */
    private void onReverseGeocodeFailure(final boolean pApiHitSuccess) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText("");
                editText.setEnabled(true);
                resolveAddress = true;
                if (callBack != null) {
                    callBack.onCompletedGeocoding(pApiHitSuccess, false);
                }
            }
        });
    }

    /**
     * Forwards user edits to the callback only while resolveAddress is true.
     */
    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (resolveAddress && callBack != null) {
                // Reports every change: an empty field calls onFormFieldEmpty, and any other
                // content calls onFormFieldEntry.
                if (s == null || s.length() == 0) {
                    callBack.onFormFieldEmpty();
                } else {
                    callBack.onFormFieldEntry(s);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Also treats whitespace-only text as empty. Typing "  " calls onFormFieldEntry from
            // onTextChanged and then onFormFieldEmpty here, and clearing the field calls
            // onFormFieldEmpty twice.
            if (resolveAddress && "".equals(s.toString().trim())) {
                if (callBack != null) {
                    callBack.onFormFieldEmpty();
                }
            }
        }
    };

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (resolveAddress && callBack != null) {
                // Only the Done and Search keyboard actions count as finishing entry; the text is
                // read from the field at that moment.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH) {
                    callBack.onFormFieldDone(editText.getText().toString());
                }
            }
            // Returning false leaves the action unconsumed, so the system's default handling of it
            // still runs.
            return false;
        }
    };

    /**
     * Both values of the other wrapper are read first, because they are overwritten before this
     * side is updated.
     */
    public void swap(PositionWrapper pWrap) {
        String otherText = pWrap.getEditText().getText().toString();
        LatLng otherPos = pWrap.getPosition();

        // Each write is wrapped in resolveAddress false then true, so neither watcher reports the
        // swapped text. Both gates end up true whatever they were before.
        pWrap.setResolveAddress(false);
        pWrap.getEditText().setText(this.editText.getText());
        // Goes through setPosition, so a null coordinate on this side hides the other side's
        // marker.
        pWrap.setPosition(this.position);
        pWrap.setResolveAddress(true);

        this.setResolveAddress(false);
        this.getEditText().setText(otherText);
        this.setPosition(otherPos);
        this.setResolveAddress(true);
    }

    /**
     * Keys are the prefix plus a suffix; for key "from" they are "fromlatitude", "fromlongitude"
     * and "fromtext". A missing position is stored as -1 for both coordinates.
     */
    public void dumpToBundle(String key, Bundle pBundle) {
        pBundle.putDouble(key+"latitude", (this.position == null) ? -1 : this.position.latitude);
        pBundle.putDouble(key+"longitude", (this.position == null) ? -1 : this.position.longitude);
        pBundle.putString(key+"text", this.editText.getText().toString());
    }
    /**
     * The gate is lowered for the whole restore, so the restored text is not reported as user
     * entry.
     */
    public void restoreFromBundle(String key, Bundle pBundle) {
        this.setResolveAddress(false);

        // Restore coordinates if possible
        Double latitude = pBundle.getDouble(key+"latitude", -1);
        // -1 is the default when a key is absent, matching what dumpToBundle writes for a missing
        // position.
        Double longitude = pBundle.getDouble(key+"longitude", -1);
        // A value of exactly -1 on either axis counts as absent. For example, latitude -1.0 with
        // longitude 36.8 restores no position.
        LatLng latLng = (latitude == -1 || longitude == -1) ? null : new LatLng(latitude, longitude);

        // When nothing is restored, the current position and marker are kept rather than cleared.
        if (latLng != null) {
            this.setPosition(latLng);
        }

        // The text is replaced only when the key exists; otherwise the field keeps its contents.
        String text = pBundle.getString(key+"text", null);
        if (text != null) {
            this.editText.setText(text);
        }

        this.setResolveAddress(true);
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Requires a non-null marker. A null position hides the marker and leaves it where it was; a
     * non-null one moves it.
     */
    public void setPosition(LatLng position) {
        this.position = position;
        if (position != null) {
            this.marker.setPosition(position);
        } else {
            this.marker.setVisible(false);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setResolveAddress(boolean resolveAddress) {
        this.resolveAddress = resolveAddress;
    }

}
