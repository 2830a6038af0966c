// Stand-in for fused location's LocationRequest (Google Play services cannot run here): how often
// updates are wanted. Only the interval reaches android.location.LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int priority = 102;

    public static LocationRequest create() { return new LocationRequest(); }

    public long getInterval() { return interval; }

    /**
     * Any value is kept here, whereas Play services rejects a negative interval.
     */
    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public long getFastestInterval() { return fastestInterval; }

    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }

    public int getPriority() { return priority; }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
}
