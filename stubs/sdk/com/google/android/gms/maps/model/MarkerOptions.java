// Stand-in for Play services' MarkerOptions: the placeholder map draws no markers, so position
// and icon are taken and not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
