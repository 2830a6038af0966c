/*
 * Turns a route's list of points into a blue polyline, 6 pixels wide, for the map fragment. The
 * options are built on the calling thread. They are then handed to PolylineAddTask through a Ref
 * holder and run on the activity's UI thread, where the map may be touched.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

public final class RoutePolylineCallback extends Lambda<Unit> implements Function1<ArrayList<LatLng>, Unit> {
    public final MapFragment fragment;

    @Override
    public Unit invoke(ArrayList<LatLng> points) {
        // A null list draws nothing and still returns Unit.
        if (points != null) {
            var polylineRef = new Ref.ObjectRef<PolylineOptions>();
            polylineRef.element = new PolylineOptions();

            for (LatLng latLng : points) {
                polylineRef.element.add(latLng);
            }

            polylineRef.element.color(Color.BLUE);
            polylineRef.element.width(6.0F);
            Activity activity = fragment.getActivity();
            // Without an activity the built polyline is dropped.
            if (activity != null) {

                activity.runOnUiThread(new PolylineAddTask(this, polylineRef));
            }
        }
        return Unit.INSTANCE;
    }

    public RoutePolylineCallback(MapFragment fragment) {
        // Arity 1 matches the single points argument.
        super(1);
        this.fragment = fragment;
    }

}
