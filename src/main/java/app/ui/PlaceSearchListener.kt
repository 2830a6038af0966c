/*
 * Feeds a SearchView with place suggestions and handles a submitted search. Each edit longer than
 * one character sends an address-prediction request limited to the region bounds and Italy. The
 * reply fills the shared suggestions list and a fresh MatrixCursor in step, one row per prediction
 * plus a trailing attribution row, so both use the same positions. The cursor is then swapped into
 * the adapter on the main thread. A submit geocodes the text on a worker thread, writes the found
 * road back into the fragment and the search view, and asks the fragment to draw a route from the
 * user's last location.
 */
package app.ui

import android.app.SearchManager
import android.database.MatrixCursor
import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.widget.SearchView
import app.ui.data.LocationHolder
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import it.turutu.buslublin.R
import java.io.IOException
import java.util.Locale
import kotlin.concurrent.thread

/**
 * suggestionsAdapter is typed Any? but must be a CursorAdapter, because ResultCursorSwapper casts
 * it without a check.
 */
class PlaceSearchListener(val fragment: TripPlannerFragment,val suggestions: ArrayList<PlaceSuggestion>, val suggestionsAdapter: Any?) : SearchView.OnQueryTextListener {
    // The cursor of the latest request: a reply to an earlier query is dropped.
    private var latestCursor: MatrixCursor? = null

    override fun onQueryTextChange(newText: String) : Boolean{
                // Text of zero or one character leaves the previous suggestions and cursor
                // untouched, and the method still reports the event as handled.
                if (newText.length > 1) {
                    suggestions.clear()
                    // The second icon column is filled only on the attribution row, and the
                    // intent-data column repeats the primary text.
                    val columnNames = arrayOf("_id", SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA)
                    val cursor = MatrixCursor(columnNames)
                    // Recording the cursor before the request starts lets a later keystroke
                    // supersede this one. If "Via R" is followed by "Via Ro", only the reply for
                    // "Via Ro" will fill rows.
                    latestCursor = cursor

                    // A new session token is created for every keystroke, so requests do not share
                    // a session.
                    val token = AutocompleteSessionToken.newInstance()
                    val bounds = RectangularBounds.newInstance(MapConfig.REGION_BOUNDS.southwest, MapConfig.REGION_BOUNDS.northeast)
                    // Use the builder to create a FindAutocompletePredictionsRequest.
                    val request = FindAutocompletePredictionsRequest.builder()
                        .setLocationRestriction(bounds)
                        .setCountry("it")
                        .setTypeFilter(TypeFilter.ADDRESS)
                        .setSessionToken(token)
                        .setQuery(newText)
                        .build()
                    // With no placesClient no request is made, and the empty cursor just recorded
                    // is never shown.
                    fragment.placesClient?.findAutocompletePredictions(request)
                        ?.addOnSuccessListener(object : OnSuccessListener<FindAutocompletePredictionsResponse> {
                            override fun onSuccess(response: FindAutocompletePredictionsResponse) {
                                // The cursors are compared by identity, so a reply is dropped as
                                // soon as a newer query has replaced latestCursor.
                                if (cursor !== latestCursor) return
                                for (prediction in response.autocompletePredictions) {
                                    val primary = prediction.getPrimaryText(null).toString()
                                    val secondary = prediction.getSecondaryText(null).toString()
                                    suggestions.add(
                                        PlaceSuggestion(
                                            false, primary,
                                            secondary, prediction.placeId
                                        )
                                    )
                                    // The row id is the prediction's position as a string, so the
                                    // third prediction gets "2". The first icon column carries the
                                    // drawable resource id as text.
                                    cursor.addRow(
                                        arrayOf<Any>(
                                            Integer.toString(response.autocompletePredictions.indexOf(prediction)),
                                            R.drawable.ic_place.toString(), primary,
                                            secondary,
                                            0,
                                            primary
                                        )
                                    )
                                }
                                // Trailing row showing the "powered by Google" attribution
                                suggestions.add(PlaceSuggestion(true, "", "", ""))
                                // The attribution row has id 1000 and empty texts, and sits at the
                                // same last position as the flag-true entry in suggestions.
                                cursor.addRow(
                                    arrayOf<Any>(
                                        1000,
                                        0,
                                        "",
                                        "",
                                        com.google.android.libraries.places.R.drawable.places_powered_by_google_light.toString(),
                                        ""
                                    )
                                )
                                // The cursor swap is posted to the main thread, because the
                                // adapter must be changed there.
                                Handler(Looper.getMainLooper()).post(ResultCursorSwapper(cursor))
                            }
                        })
                        ?.addOnFailureListener(PlaceFailureLogger)
                }

        return true
    }

    override fun onQueryTextSubmit(query: String) : Boolean{
        // The Geocoder is created with the device's default locale.
        val coder = Geocoder(fragment.requireContext(), Locale.getDefault())
        // The look-up runs on a worker thread; the result is handled on the main thread.
        thread { try {
            // Only one result is requested, limited to the same rectangle used for the
            // suggestions.
            val addressList: List<Address>? =
                coder.getFromLocationName(
                    query,
                    1,
                    MapConfig.REGION_BOUNDS.southwest.latitude,
                    MapConfig.REGION_BOUNDS.southwest.longitude,
                    MapConfig.REGION_BOUNDS.northeast.latitude,
                    MapConfig.REGION_BOUNDS.northeast.longitude
                )
            if (addressList != null) {
                if (0 < addressList.size) {
                    val loc = addressList[0]
                    val road = loc.thoroughfare
                    val houseNumber = loc.subThoroughfare
                    // An address without a road does nothing. A missing house number leaves a
                    // trailing space, for example "Via Roma ".
                    if (road != null) Handler(Looper.getMainLooper()).post {
                        fragment.searchQuery = "$road ${houseNumber ?: ""}"
                        // Passing false updates the text without submitting it again.
                        fragment.searchView.setQuery(fragment.searchQuery, false)
                        // A fragment detached meanwhile shows no route.
                        LocationHolder.get(
                            fragment.activity
                                ?: return@post
                        ).run {
                            // A cached location is used at once. Otherwise fetchLastLocation is
                            // asked for one, and if its callback gets null no route is shown.
                            lastLocation?.let {
                                fragment.showRouteOnUi(
                                    it.latitude,
                                    it.longitude,
                                    loc.latitude,
                                    loc.longitude,
                                    fragment.searchQuery
                                )
                            }
                                ?: this.fetchLastLocation {
                                    it?.let {
                                        fragment.showRouteOnUi(
                                            it.latitude,
                                            it.longitude,
                                            loc.latitude,
                                            loc.longitude,
                                            fragment.searchQuery
                                        )
                                    }
                                }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // If the geocoding service cannot be reached, the error is only logged and the search
            // view keeps the typed text.
            Log.e("BUS_LUBLIN", "Unable to connect to Geocoder", e)
        } }
        // The method returns right away, before the worker thread has finished the look-up.
        return true
    }

    /** Hands the finished suggestion rows to the search view's suggestions adapter (the old cursor is closed). */
    inner class ResultCursorSwapper(val cursor: MatrixCursor) : Runnable {
        /**
         * This runs on the main thread, after the check in onSuccess has confirmed the cursor is
         * still the latest.
         */
        override fun run() = (suggestionsAdapter as androidx.cursoradapter.widget.CursorAdapter).changeCursor(cursor)
    }

    /**
     * A single shared listener serves every request. It logs only ApiException status codes, and
     * any other exception passes silently.
     */
    object PlaceFailureLogger : OnFailureListener {
        public override fun onFailure(e: Exception) {
            if (e is ApiException) {
                Log.e("BUS_LUBLIN", "Place not found: " + e.statusCode)
            }
        }
    }
}
