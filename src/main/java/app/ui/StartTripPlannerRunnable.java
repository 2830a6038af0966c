/*
 * Opens the trip search screen from the trip planner fragment. It passes the origin and
 * destination coordinates and the address text, all captured at construction, as intent extras.
 */
package app.ui;

import android.content.Intent;

import it.briderix.busuniversal.TripPlannerSearchActivity;

public final class StartTripPlannerRunnable implements Runnable {
    public final TripPlannerFragment fragment;
    public final double fromLat;
    public final double fromLon;
    public final double toLat;
    public final double toLon;
    public final String address;

    @Override
    public final void run() {
        Intent intent = new Intent(this.fragment.getActivity(), TripPlannerSearchActivity.class);
        intent.putExtra("param_from_lat", this.fromLat);
        intent.putExtra("param_from_lon", this.fromLon);
        intent.putExtra("param_to_lat", this.toLat);
        intent.putExtra("param_to_lon", this.toLon);
        intent.putExtra("param_address_string", this.address);
        // Started for a result with request code 1, so the fragment's onActivityResult receives
        // the search outcome under that code.
        this.fragment.startActivityForResult(intent, 1);
    }

    public StartTripPlannerRunnable(TripPlannerFragment tripPlannerFragment, double fromLat, double fromLon, double toLat, double toLon, String address) {
        this.fragment = tripPlannerFragment;
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;
        this.address = address;
    }
}
