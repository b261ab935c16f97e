/*
 * Models a tracking update as an array of vehicles, each holding ids, a label, coordinates and an
 * optional map marker. Coordinates come from the setters or from a JSON object with "lat" and
 * "lng" keys. addVehicleMarkerToMap returns a new marker without keeping it, so the caller must
 * pass it to setMarker before animateMarker can slide it to a target over one second.
 */
package com.branevia.mobile.transit.models;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.branevia.mobile.R;
import com.branevia.mobile.utils.PLog;

import org.json.JSONObject;

public class TrackingMessage {

    public TrackedVehicle[] vehicles;

    public TrackedVehicle[] getVehicles() {
        return vehicles;
    }

    public static class TrackedVehicle {

        public static final String TAG = "TrackingMessage";

        public String label;
        public String vehicleId;
        public String routeId;
        public double latitude;
        public double longitude;
        public Marker marker;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * Missing or non-numeric keys make optDouble return NaN, and that NaN is stored. A null
         * object leaves both coordinates unchanged and only logs.
         */
        public void setLocation(JSONObject location) {
            if(location != null) {
                setLatitude(location.optDouble("lat"));
                setLongitude(location.optDouble("lng"));
            } else {
                PLog.e(TAG, "init map called");
            }
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public String getRouteId() {
            return routeId;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLatitude(double lat) {
            latitude = lat;
        }

        public void setLongitude(double lng) {
            longitude = lng;
        }

        public Marker getMarker() {
            return marker;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        /**
         * Uses the coordinates held at call time, so set them first; the marker title is the
         * vehicle id.
         */
        public Marker addVehicleMarkerToMap(MarkerManager.Collection c) {
            return c.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .title(vehicleId).icon(BitmapDescriptorFactory.fromResource(R.drawable.transit_bus_bearing)));
        }

        public void animateMarker(final GoogleMap map, final LatLng toPosition) {
            if(map == null) {
                Log.i("KESTREL", "Map is null");
            } else if(marker == null) {
                Log.i("KESTREL", "Marker is null");
            } else {
                // The no-argument Handler binds to the calling thread's Looper, so this must run
                // on a thread that has one, such as the main thread.
                final Handler handler = new Handler();
                final long start = SystemClock.uptimeMillis();
                Projection proj = map.getProjection();
                // The start position is read once and converted to screen pixels and back, so it
                // snaps to whole pixels of the current camera. Later camera moves do not change
                // it.
                final Point startPoint = proj.toScreenLocation(marker.getPosition());
                final LatLng startLatLng = proj.fromScreenLocation(startPoint);
                final Interpolator interpolator = new LinearInterpolator();

                // Moves the marker linearly towards the target over one second, one frame every 16 ms
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(startLatLng != null && toPosition != null) {
                            long elapsed = SystemClock.uptimeMillis() - start;
                            // A linear interpolator returns its input, so one second maps onto
                            // 0..1. At 500 ms, t is 0.5 and the marker sits halfway. Math.min caps
                            // late frames at 1, so the last step lands exactly on the target.
                            float t = Math.min(1f, interpolator.getInterpolation(elapsed / 1000f));
                            double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                            double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                            marker.setPosition(new LatLng(lat, lng));

                            // Reposts every 16 ms, about 60 frames a second, until a frame reaches
                            // t = 1. A null target ends the loop on the first run without moving
                            // the marker.
                            if (t < 1.0) {
                                handler.postDelayed(this, 16);
                            }
                        }
                    }
                });
            }
        }
    }
}
