package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services: the location API a GoogleApiClient is built with, and its
 * geofencing calls.
 */
public class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
