// Stand-in for Google Maps' BitmapDescriptorFactory (the maps SDK cannot run here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(); }

    /** The default pin in a colour's hue (0..360). */
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(); }
}
