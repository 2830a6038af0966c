// Stand-in for Google Maps' Polyline (the maps SDK cannot run here): a line kept by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) { this.options = options; }

    public List<LatLng> getPoints() { return options.getPoints(); }

    public int getColor() { return options.getColor(); }

    public List<PatternItem> getPattern() { return options.getPattern(); }
}
