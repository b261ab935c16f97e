// Stand-in for Google Play services' Api (common.api), written from the app's callers
// (GPSService: addApi(LocationServices.API)): names a service a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
