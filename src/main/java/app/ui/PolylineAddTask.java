/*
 * Adds the polyline options prepared by RoutePolylineCallback to the map of that callback's
 * fragment. The map must already be set, which holds because the shape thread only starts in
 * onMapReady.
 */
package app.ui;

import com.google.android.gms.maps.model.PolylineOptions;

import kotlin.jvm.internal.Ref;

/** Adds the route's polyline to the map on the main thread. */
public final class PolylineAddTask implements Runnable {
    public final RoutePolylineCallback callback;
    public final Ref.ObjectRef<PolylineOptions> polyline;

    public PolylineAddTask(RoutePolylineCallback callback, Ref.ObjectRef<PolylineOptions> polyline) {
        this.callback = callback;
        this.polyline = polyline;
    }

    @Override
    public void run() {
        this.callback.fragment.googleMap.addPolyline(this.polyline.element);
    }
}
