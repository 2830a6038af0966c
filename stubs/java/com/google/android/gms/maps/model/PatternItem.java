// Stand-in for Google Maps' PatternItem (the maps SDK cannot run here): one piece of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    /** Length in pixels. */
    public final float length;

    PatternItem(float length) { this.length = length; }

    @Override public String toString() { return getClass().getSimpleName() + "(" + length + ")"; }
}
