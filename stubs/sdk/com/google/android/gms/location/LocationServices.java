// Stand-in for Play services' LocationServices: the API token and the fused location provider.
package com.google.android.gms.location;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
