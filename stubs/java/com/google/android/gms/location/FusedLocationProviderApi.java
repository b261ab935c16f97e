// Stand-in for Google Play services' FusedLocationProviderApi (location), written from the app's
// callers (GPSService): hands on to Android's own LocationManager. Updates come from the request's
// provider and, through the passive provider, from every other provider's fixes; the last location
// is the newest fix any enabled provider has.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
	private final Map<LocationListener, List<android.location.LocationListener>> adapters = new HashMap<>();

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		// No check that the client is connected, unlike the real API, which throws
		// IllegalStateException for a client not yet connected.
		removeLocationUpdates(client, listener);
		LocationManager manager = locationManager(client);
		final String provider = request.provider();
		List<android.location.LocationListener> registered = new ArrayList<>();
		if (manager.getAllProviders().contains(provider)) {
			android.location.LocationListener direct = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			// Fixes arrive as often as the provider gives them (0 ms, 0 m), unlike the real API,
			// which honours the request's interval.
			manager.requestLocationUpdates(provider, 0L, 0f, direct, Looper.getMainLooper());
			registered.add(direct);
		}
		// The passive provider sees every provider's fixes; those of the requested one came above.
		android.location.LocationListener passive = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (!provider.equals(location.getProvider())) {
					listener.onLocationChanged(location);
				}
			}
		};
		manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, passive, Looper.getMainLooper());
		registered.add(passive);
		adapters.put(listener, registered);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		List<android.location.LocationListener> registered = adapters.remove(listener);
		if (registered != null) {
			LocationManager manager = locationManager(client);
			for (android.location.LocationListener adapter : registered) {
				manager.removeUpdates(adapter);
			}
		}
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = locationManager(client);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
