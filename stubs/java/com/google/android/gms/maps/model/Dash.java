// Stand-in for Google Maps' Dash (the maps SDK cannot run here): a drawn piece of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    /** The length (pixels) is taken and not used. */
    public Dash(float length) {}
}
