/*
 * Turns a tapped search suggestion into a route on the trip planner. A click hides the keyboard,
 * then fetches the place's name and coordinates by ID. It writes the name back into the host's
 * query and search view. It then draws a route from the stored last location, or first requests a
 * single location fix when none is stored. Results arrive asynchronously through the Places task
 * listeners and a one-shot location callback.
 */
package app.ui

import android.content.Context
import androidx.appcompat.widget.SearchView
import app.ui.data.LocationHolder
import app.util.hideKeyboard
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import android.util.Log
import java.util.Arrays

class PlaceSuggestionListener(private val host: TripPlannerFragment, private val suggestions: ArrayList<PlaceSuggestion>) : SearchView.OnSuggestionListener {
    /**
     * Returning true reports the selection as handled, so the SearchView does not act on it
     * itself.
     */
    override fun onSuggestionSelect(position: Int): Boolean {
        return true
    }

    override fun onSuggestionClick(position: Int): Boolean {
        // The position indexes straight into the list, so the list must stay in the same order as
        // the rows shown.
        val suggestion = suggestions[position]
        host.activity?.apply {
            host.activity!!.hideKeyboard()
        }

        // Rows flagged this way have no place to fetch, so the click is consumed with nothing more
        // done.
        if(suggestion.isGooglePoweredImage)
            return  true

        val placeId = suggestion.id
        // A null ID skips the lookup, yet the click is still reported as handled.
        if(placeId != null) {
            // Specify fields.
            val fields = Arrays.asList(
                Place.Field.NAME, Place.Field.LAT_LNG
            )

            // Construct a request object, passing the place ID and fields array.
            val request = FetchPlaceRequest.builder(placeId, fields)
                .build()
            host.placesClient?.fetchPlace(request)?.addOnSuccessListener { response: FetchPlaceResponse ->
                val place = response.place

                // Inside apply, this is the place's LatLng; without coordinates the query is left
                // unchanged and no route is drawn.
                place.latLng?.apply {
                    if (place.name != null) {
                        host.searchQuery = place.name.toString()
                        host.searchView.setQuery(host.searchQuery, false)
                    } else {
                        host.searchQuery = ""
                    }
                    // The planner may have been left before the place arrived: no route then.
                    val locationHolder = LocationHolder.holder.get(host.activity as Context? ?: return@apply)
                    val lastLocation = locationHolder.lastLocation
                    if (lastLocation != null) {
                        host.showRouteOnUi(lastLocation.latitude, lastLocation.longitude, this@apply.latitude, this@apply.longitude, host.searchQuery)
                    } else {
                        //request location
                        val callback = object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                // The fix goes to the holder's update hook first, and updates are
                                // then removed so this callback draws the route only once.
                                locationHolder.onLocationUpdate?.let { it(locationResult.lastLocation) }
                                locationHolder.fusedLocationClient.removeLocationUpdates(this)
                                host.showRouteOnUi(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude, this@apply.latitude, this@apply.longitude, host.searchQuery)
                            }
                        }
                        locationHolder.requestLocation(callback)
                    }

                }


            }?.addOnFailureListener { exception: Exception ->
                if (exception is ApiException) {
                    // Failures of other exception types reach this listener but are not logged.
                    Log.e("BUS_LUBLIN", "Place not found: " + exception.message)
                }
            }
        }
        return true
    }

}
