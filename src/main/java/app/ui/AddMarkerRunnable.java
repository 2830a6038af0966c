package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import f.x.c.j;

public final class AddMarkerRunnable implements Runnable {
    public final MarkerHost host;
    public final MarkerOptions markerOptions;

    @Override
    public final void run() {
        GoogleMap googleMap = this.host.api.googleMap;
        // The map must be assigned before this runs. Otherwise it throws and no marker is added.
        if (googleMap == null) {
            j.m("googleMap");
            throw null;
        }
        googleMap.addMarker(this.markerOptions);
    }

    public AddMarkerRunnable(MarkerHost markerHost, MarkerOptions markerOptions) {
        this.host = markerHost;
        this.markerOptions = markerOptions;
    }
}
