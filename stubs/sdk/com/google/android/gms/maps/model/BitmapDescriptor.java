// Stand-in for Play services' BitmapDescriptor: a marker image, which the placeholder map never draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
