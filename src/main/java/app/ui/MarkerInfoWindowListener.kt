package app.ui

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class MarkerInfoWindowListener: GoogleMap.OnMarkerClickListener {
    /**
     * Returning true also stops the map from centering on the marker.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        marker.showInfoWindow()
        return true // false = show automatically basic info window of Android
    }
}
