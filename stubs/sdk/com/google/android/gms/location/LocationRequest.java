// Stand-in for Play services' LocationRequest: how often updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    // Every enabled platform provider is asked anyway, so the priority changes nothing here.
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
