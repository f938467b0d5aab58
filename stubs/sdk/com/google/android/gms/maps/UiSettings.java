// Stand-in for Play services' UiSettings: keeps the flags (the placeholder map draws no controls).
package com.google.android.gms.maps;

public class UiSettings {

    boolean zoomGestures;
    boolean scrollGestures;
    boolean compass;
    boolean zoomControls;
    boolean myLocationButton;

    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
        scrollGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
