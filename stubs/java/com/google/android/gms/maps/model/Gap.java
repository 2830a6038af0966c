// Stand-in for Google Maps' Gap (the maps SDK cannot run here): a blank piece of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) { super(length); }
}
