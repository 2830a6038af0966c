// Stand-in for fused location's LocationCallback (Google Play services cannot run here).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
