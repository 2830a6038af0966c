/*
 * Adds one prepared marker to the trip planner fragment's map when run, so a marker built
 * elsewhere can be posted to the thread that owns the map.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import kotlin.jvm.internal.Intrinsics;

public final class AddMarkerRunnable implements Runnable {
    public final TripPlannerFragment host;
    public final MarkerOptions markerOptions;

    @Override
    public final void run() {
        GoogleMap googleMap = this.host.googleMap;
        // The map must be set before this runs; otherwise an UninitializedPropertyAccessException
        // is thrown and no marker is added.
        if (googleMap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("googleMap");
            throw null;
        }
        googleMap.addMarker(this.markerOptions);
    }

    public AddMarkerRunnable(TripPlannerFragment markerHost, MarkerOptions markerOptions) {
        this.host = markerHost;
        this.markerOptions = markerOptions;
    }
}
