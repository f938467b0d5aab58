// Stand-in for Play services' GoogleMap: keeps markers, camera and listener of the placeholder
// MapView, and turns a tap into the LatLng under it (Web-Mercator, 256 px * 2^zoom world width,
// camera target at the view's centre).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    private OnMapClickListener mapClickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker();
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    // No animation on a placeholder: the camera simply moves.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    // The placeholder shows no location dot.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    // A tap dx, dy view pixels away from the centre.
    void tap(float dx, float dy) {
        if (mapClickListener == null) {
            return;
        }
        double world = 256 * Math.pow(2, zoom);
        double x = (target.longitude + 180) / 360 * world + dx;
        double sinLat = Math.sin(Math.toRadians(target.latitude));
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world + dy;
        double longitude = x / world * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        mapClickListener.onMapClick(new LatLng(latitude, longitude));
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
