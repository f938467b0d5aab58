// Stand-in for Play services' fused location provider: hands on to the platform LocationManager
// (every enabled provider but the passive one) and forwards each fix; the last known fix comes
// right away.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing here, while Play services returns a PendingResult and rejects a client that
     * is not connected.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        LocationManager manager = locationManager(client);
        final android.location.LocationListener platform = listener::onLocationChanged;
        registered.put(listener, platform);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            // The passive provider only repeats the other providers' fixes.
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            // Fixes always arrive on the main looper, not the caller's looper as in Play services.
            manager.requestLocationUpdates(provider, request.interval, 0, platform,
                    Looper.getMainLooper());
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        if (last != null) {
            final Location fix = last;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Only while still registered.
                if (registered.get(listener) == platform) {
                    listener.onLocationChanged(fix);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platform = registered.remove(listener);
        if (platform != null) {
            locationManager(client).removeUpdates(platform);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
