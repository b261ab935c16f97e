/*
 * Keeps a Google Play services location client connected and writes each location it receives into
 * ApplicationSettings as strings. Both onBind and onStartCommand go through initiate. initiate
 * builds the client once, then either connects it or, if it is already connected, starts updates;
 * after a connect, onConnected reads the last known location and starts updates. The isConnected
 * and isRequestingUpdates flags stop updates from being registered twice and decide what onDestroy
 * tears down. Updates and the last location are requested only when fine location permission is
 * granted.
 */
package com.branevia.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;

import java.util.Date;

public class GPSService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    protected static final String TAG = "GPS service";
    private GoogleApiClient googleApiClient;
    private boolean isConnected;
    private boolean isRequestingUpdates;
    /**
     * Handed to every binding client; casting it to LocalBinder gives direct access to this
     * service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public GPSService getService() {
            // Return this instance of GPSService so clients can call public methods
            return GPSService.this;
        }
    }
    
    /**
     * Called when a client binds to this service
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
    	initiate();
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All state starts empty so that the first initiate call builds and connects the client.
        this.isConnected = false;
        this.googleApiClient = null;
        this.isRequestingUpdates = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	initiate();
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Google API callback methods
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
    	// The last known location is read, then periodic updates begin.
    	this.isConnected = true;
        // getLastKnownLocation also pushes its result through onLocationChanged, so settings get a
        // value before the first periodic update arrives.
        getLastKnownLocation();
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        this.isConnected = false;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        this.isConnected = false;
    }

    @Override
    public void onDestroy() {
    	// Updates are removed before disconnecting because removeLocationUpdates needs the client
    	// that registered them.
    	if (this.isRequestingUpdates) {
    		stopLocationUpdates();
    	}
        if (this.isConnected) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    private void initiate() {
    	PLog.i(TAG, "GPS Requested @ " + new Date());
        // Built once per service instance; later binds and start commands reuse the same client.
        if (googleApiClient == null) {
            this.googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Re-read from the client rather than trusting the flag, so the branch below matches the
        // client's real state.
        this.isConnected = googleApiClient.isConnected();
        // if not connected, do it now
        if (!this.isConnected && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
        // else if already connected, start requesting location updates. While connecting,
        // onConnected starts them.
        else if (this.isConnected) {
            if (!this.isRequestingUpdates)
            	startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        // Prevents a second registration when both onConnected and initiate reach this point.
        if (this.isRequestingUpdates)
        	return;
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Without permission the flag stays false, so a later initiate call tries again.
        if (IFToolBox.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            this.isRequestingUpdates = true;
        }
    }
    private void stopLocationUpdates() {
    	if (this.isRequestingUpdates) {
    		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    		this.isRequestingUpdates = false;
    	}
    }

    /**
     * Google location related class implementation
     */
    @Override
    public void onLocationChanged(Location location) {
        // Null is expected here because getLastKnownLocation passes null when it could not read a
        // location.
        if (location != null) {
            ApplicationSettings.setUserLatitude(this, String.valueOf(location.getLatitude()));
            ApplicationSettings.setUserLongitude(this, String.valueOf(location.getLongitude()));
            ApplicationSettings.setLocationAccuracy(this, String.valueOf(location.getAccuracy()));
            PLog.i(TAG, "Location info :: " + location);
        }
    }

    /**
     * Returns null when the client is not built or not connected, when permission is missing, or
     * when no location is cached.
     */
    public Location getLastKnownLocation() {
        Location lastknown = null;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // check if a permission is granted
            if (IFToolBox.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                lastknown = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }
        }
        PLog.i(TAG, "Last Known :: " + lastknown);
        onLocationChanged(lastknown);
    	return lastknown;
    }
}
