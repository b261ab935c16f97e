/*
 * Wraps a touchable Google map fragment with camera and location helpers and route annotation
 * icons. requestMapAsync stores the callback and asks for the map. onMapReady keeps the map, runs
 * init to wire marker clicks, the location layer and a starting camera, then notifies the
 * callback. Location resolves through a chain: an explicitly set user location, the activity's
 * last known fix, coordinates saved in ApplicationSettings, the operator's default coordinates,
 * and a fixed coordinate. Camera methods do nothing until the map is set.
 */
package com.branevia.mobile.transit.fragments;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.ui.IconGenerator;
import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.fragments.TouchableMapFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.GMRoute;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent Map Fragment class - Use for Map-related tasks on the Map Fragment
 * such as camera movement, user location and route annotation icons
 */

public class InfoFirstMapFragment extends TouchableMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    public static final int MOVE_DURATION_MS = 400; // move camera time for moveCameraTo calls

    /**
     * Lists of route polylines shared with callers, returned by reference from the getters.
     */
    protected ArrayList<Polyline> selectedRouteSegments = new ArrayList<>();
    protected ArrayList<Polyline> segmentStrokes = new ArrayList<>();

    private Context context;
    private GoogleMap map;
    private OperatorSettings operatorSettings;
    /**
     * Explicit location set by callers. When it is null, getUserLocation falls back to
     * getCurrentLocation.
     */
    private LatLng userLocation;

    /**
     * Plain stored values, separate from userLocation and not read by the location methods.
     */
    private double latitude, longitude;

    private InfoFirstMapCallback callBack;

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Until this runs, context and operatorSettings are null, and the location fallback and
        // permission checks depend on them.
        context = getActivity();
        operatorSettings = IFToolBox.getOperatorSettings(context);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // The map is stored first because init does nothing while it is null.
        this.init();

        if (callBack != null) {
            callBack.onMapLoaded();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // False leaves the map's default marker handling in place, while true from the callback
        // consumes the click.
        return (callBack != null) && callBack.onMarkerClicked(marker);
    }

    public void init() {
        if(map != null) {
            map.setOnMarkerClickListener(InfoFirstMapFragment.this);
            map.getUiSettings().setZoomControlsEnabled(false);

            // The my-location layer is turned on only with fine location permission, and its
            // built-in button is hidden.
            if (IFToolBox.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setMyLocationEnabled(true);
            }

            // The location chain ends in a fixed coordinate, so this never sees null and the
            // camera starts at zoom 15.
            if (getUserLocation() != null) {
                CameraUpdate userPoint = CameraUpdateFactory.newLatLngZoom(
                        getUserLocation(), 15.0f
                );
                map.moveCamera(userPoint);
            }
        }
    }

    public GoogleMap getGoogleMap() {
        return this.map;
    }

    public void moveCameraToCurrentLocation() {

        // on first start we may not have asked yet for permissions, do it now
        if (!IFToolBox.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            IFToolBox.requestPermission(
                    getActivity(), Manifest.permission.ACCESS_FINE_LOCATION,
                    true, StringUtil.getString(R.string.if_permission_loc)
            );
        }

        if (map != null) {
            LatLng loc = userLocation != null ? userLocation :
                    getCurrentLocation(); //fallback to current location

            CameraUpdate userPoint = CameraUpdateFactory.newLatLngZoom(loc, 15.0f);
            map.animateCamera(userPoint, MOVE_DURATION_MS, null);
        }
    }

    public void moveCameraToLocation(LatLng location) {
        if (map != null) {
            CameraUpdate userPoint = CameraUpdateFactory.newLatLngZoom(location, 15.0f);
            map.animateCamera(userPoint, MOVE_DURATION_MS, null);
        }
    }

    /**
     * Animates to the smallest bounds holding every point, with padding in pixels. points must not
     * be empty, since the builder cannot build bounds from no points.
     */
    public void zoomToMarkerBounds(List<LatLng> points, int padding) {
        if (map != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (LatLng p : points) {
                builder.include(p);
            }

            LatLngBounds bounds = builder.build();

            try {
                // newLatLngBounds throws IllegalStateException when the map has not been laid out
                // yet. That case is logged and the camera stays put.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            } catch (IllegalStateException e) {
                PLog.e("InfoFirstMapFragment", "Error while zooming to Marker bounds :: " + e.getMessage());
                PLog.e("InfoFirstMapFragment", "Padding: " + padding + " | Bounds: " + bounds);
            }
        }
    }

    /**
     * Returns the first available of: the activity's last known fix, the saved user coordinates,
     * the operator default, then a fixed coordinate.
     */
    public LatLng getCurrentLocation() {
        Location lastknown = null;
        LatLng currentLocation = null;

        if (getActivity() != null) {
            lastknown = ((IFActivity) getActivity()).getLastKnownLocation();
        }

        if (lastknown != null) {
            currentLocation = new LatLng(lastknown.getLatitude(), lastknown.getLongitude());
        } else {
            String userLatitude = ApplicationSettings.getUserLatitude(getActivity());
            String userLongitude = ApplicationSettings.getUserLongitude(getActivity());
            if (userLatitude != null && userLongitude != null) {
                currentLocation = new LatLng(Double.parseDouble(userLatitude), Double.parseDouble(userLongitude));
            } else {
                try {
                    // The default is a "lat,lng" string, so "40.1,-75.2" gives 40.1 and -75.2.
                    // Fewer than two parts, or any exception such as missing settings or
                    // unparsable numbers, falls back to the fixed coordinate.
                    String[] split = operatorSettings.getDefaultMapCoordinates().split(",");
                    if (split.length >= 2) {
                        userLatitude = split[0];
                        userLongitude = split[1];
                        currentLocation = new LatLng(Double.parseDouble(userLatitude), Double.parseDouble(userLongitude));
                    } else {
                        currentLocation = new LatLng(35.2213348, -80.8577548);
                        PLog.e("InfoFirstMapFragment", "Can't get default coords!");
                    }
                } catch (Exception e) {
                    PLog.e("InfoFirstMapFragment", "No default op coords found!");
                    currentLocation = new LatLng(35.2213348, -80.8577548);
                }
            }
        }

        return currentLocation;
    }

    public LatLng getUserLocation() {
        return userLocation != null ? userLocation : getCurrentLocation();
    }

    public void setUserLocation(LatLng userLocation) {
        this.userLocation = userLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Context getContextObject() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public LatLng getMedianPointForPolyline(List<LatLng> points) {
        // Picks the middle element by index: 5 points give index 2, and 4 points also give index
        // 2. An empty list throws IndexOutOfBoundsException.
        return points.get(points.size() / 2);
    }

    /**
     * The icon background is the line's own color when one is given, else the app annotation
     * color. The text is the short name, then the full name, then "Bus".
     */
    public Bitmap createBitmapForRouteDetail(GMRoute.TransitDetails td, Context ctx) {
        IconGenerator iconGenerator = new IconGenerator(ctx);
        int color = ContextCompat.getColor(context, R.color.selected_route_annotation_color);
        if (td.getLine().getColor() != null) {
            color = Color.parseColor(td.getLine().getColor());
        }

        // Padding is 15 on the left and right and 5 on the top and bottom.
        iconGenerator.setContentPadding(0x0f, 0x5, 0x0f, 0x5);
        iconGenerator.setColor(color);

        String name;
        if (td.getLine().getShortName() != null) {
            name = td.getLine().getShortName();
        } else if (td.getLine().getName() != null) {
            name = td.getLine().getName();
        } else {
            name = "Bus";
        }

        iconGenerator.setTextAppearance(R.style.transit_route_annotation_text);
        return iconGenerator.makeIcon(name);
    }

    public ArrayList<Polyline> getSelectedRouteSegments() {
        return this.selectedRouteSegments;
    }

    public ArrayList<Polyline> getSegmentStrokes() {
        return this.segmentStrokes;
    }

    public void requestMapAsync(InfoFirstMapCallback infoFirstMapCallback) {
        // The callback is stored before getMapAsync so onMapReady and onMarkerClick can use it.
        callBack = infoFirstMapCallback;
        getMapAsync(this);
    }

    /**
     * The value onMarkerClicked returns is returned from onMarkerClick and decides whether the
     * map's default marker handling runs.
     */
    public interface InfoFirstMapCallback {
        void onMapLoaded();
        boolean onMarkerClicked(Marker marker);
    }
}
