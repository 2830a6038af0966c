// Stand-in for fused location's FusedLocationProviderClient (Google Play services cannot run here):
// hands on to android.location.LocationManager's GPS provider, so whatever sets that provider's
// location (a device, or Robolectric's ShadowLocationManager.simulateLocation) drives it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The provider's last known location (null when none); fails without the location permission. */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** Each new provider location reaches callback.onLocationResult on looper (main when null). */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // A null looper means the main looper here, whereas Play services then calls back on the
        // calling thread.
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            synchronized (listeners) {
                removeListener(callback);
                // Only the GPS provider and the interval are used here; priority and fastest
                // interval are dropped, unlike Play services.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
                listeners.put(callback, listener);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (listeners) {
            removeListener(callback);
        }
        return Tasks.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        LocationListener old = listeners.remove(callback);
        if (old != null) manager.removeUpdates(old);
    }
}
