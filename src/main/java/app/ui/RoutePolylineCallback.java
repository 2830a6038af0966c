package app.ui;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import f.r_2;
import f.x.b.l_2;
import f.x.c.k;
import f.x.c.v;

import java.util.ArrayList;

public final class RoutePolylineCallback extends k implements l_2<ArrayList<LatLng>, r_2> {
    public final MapFragment fragment;

    @Override
    public Object invoke(Object obj) {
        var points = (ArrayList<LatLng>) obj;

        // A null point list draws nothing. An empty list still posts a polyline with no points.
        if (points != null) {
            var polylineRef = new v<PolylineOptions>();
            polylineRef.a = new PolylineOptions();

            for (LatLng latLng : points) {
                ((PolylineOptions) polylineRef.a).add(latLng);
            }

            ((PolylineOptions) polylineRef.a).color(Color.BLUE);
            ((PolylineOptions) polylineRef.a).width(6.0F);
            Activity activity = fragment.getActivity();
            // A fragment that is no longer attached has no activity, so the polyline is dropped.
            if (activity != null) {

                activity.runOnUiThread(new PolylineAddTask(this, polylineRef));
            }
        }
        return r_2.a;
    }

    public RoutePolylineCallback(MapFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

}
