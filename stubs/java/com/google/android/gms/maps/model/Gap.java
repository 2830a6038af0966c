// Stand-in for Google Maps' Gap (the maps SDK cannot run here): a blank piece of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /** The length (pixels) is taken and not used. */
    public Gap(float length) {}
}
