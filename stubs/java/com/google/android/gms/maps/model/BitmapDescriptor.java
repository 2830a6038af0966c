// Stand-in for Google Maps' BitmapDescriptor (the maps SDK cannot run here): what a marker icon was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The drawable id given to fromResource, else 0. */
    public final int resourceId;
    /** The hue given to defaultMarker, else -1. */
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
