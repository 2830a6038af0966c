/*
 * Serves as the completion of a stops load: each stop becomes a marker at its coordinates, titled
 * with its number and with its name as snippet. Marker options are built on the calling thread,
 * and only addMarker is posted to the UI thread, once per stop.
 */
package app.ui

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import it.briderix.busuniversal.model.Stop
import it.turutu.buslublin.R

/** Puts the loaded stops on the map as markers tagged with their stop id (read back in pick mode). */
class StopsMarkerCallback(val fragment: MapFragment) : (ArrayList<Stop>?) -> Unit {
    override fun invoke(stops: ArrayList<Stop>?) {
        // A detached fragment or a null list returns before any marker is added.
        val activity = fragment.activity ?: return
        for (stop in stops ?: return) {
            val markerOptions = MarkerOptions().position(LatLng(stop.latitude, stop.longitude))
                .title(stop.number).snippet(stop.name)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_stop))
            activity.runOnUiThread { fragment.googleMap.addMarker(markerOptions)?.tag = stop.id }
        }
    }
}
