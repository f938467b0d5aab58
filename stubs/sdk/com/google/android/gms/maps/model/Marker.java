// Stand-in for Play services' Marker: a marker placed on the map.
package com.google.android.gms.maps.model;

public final class Marker {
}
