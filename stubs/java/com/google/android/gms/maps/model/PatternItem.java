// Stand-in for Google Maps' PatternItem (the maps SDK cannot run here): one piece of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {}
}
