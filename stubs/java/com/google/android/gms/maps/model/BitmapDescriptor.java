// Stand-in for Google Maps' BitmapDescriptor (the maps SDK cannot run here): a marker icon, not drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {}
}
