/*
 * Supplies an info window click listener that ignores every click it receives.
 */
package app.ui

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

object NoOpInfoWindowClickListener: GoogleMap.OnInfoWindowClickListener{
    override fun onInfoWindowClick(marker: Marker) { }
}
