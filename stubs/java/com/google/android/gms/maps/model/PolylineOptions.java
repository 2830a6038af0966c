// Stand-in for Google Maps' PolylineOptions (the maps SDK cannot run here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private List<PatternItem> pattern;

    public PolylineOptions add(LatLng point) { points.add(point); return this; }

    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    public PolylineOptions color(int color) { this.color = color; return this; }

    /**
     * Width is dropped here, unlike Maps' PolylineOptions, which keeps it for getWidth.
     */
    public PolylineOptions width(float width) { return this; }

    public PolylineOptions pattern(List<PatternItem> pattern) { this.pattern = pattern; return this; }

    public List<LatLng> getPoints() { return points; }

    public int getColor() { return color; }

    /** Null for a solid line. */
    public List<PatternItem> getPattern() { return pattern; }
}
