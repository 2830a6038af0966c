/*
 * Shows a map with a place search box and draws an itinerary chosen by the user. The options menu
 * sets up a SearchView whose search and suggestion listeners share one suggestion list and one
 * cursor adapter. onViewCreated prepares the sliding panel, starts the MapView and stores the
 * GoogleMap once it is ready. When an activity result with request code 1 arrives, the itinerary
 * from the Intent fills the summary, the leg list, the polylines and the end markers. Stops are
 * loaded on a background thread and posted back to the UI thread as markers. A banner view is
 * attached on resume and detached on pause.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.data.GtfsDatabase
import app.ui.data.LocationHolder
import app.ui.data.TripStopsThread

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import com.intentsoftware.addapptr.AATKit
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import app.util.hideKeyboard
import app.util.markerIcon

import it.briderix.busuniversal.MyApplication
import it.briderix.busuniversal.model.Itinerary
import it.turutu.buslublin.R

class TripPlannerFragment : Fragment()  {
    /**
     * Follows the fragment's view lifecycle by hand: it is created and resumed in onViewCreated,
     * then paused and destroyed in onDestroyView.
     */
    lateinit var mapView: MapView
    /**
     * Assigned only inside the getMapAsync callback, and onActivityResult draws on it, so the map
     * must be ready before a result is handled.
     */
    lateinit var googleMap: GoogleMap

    lateinit var searchView: SearchView
    lateinit var placesClient: PlacesClient

    lateinit var layoutManager: LinearLayoutManager
    /**
     * Looked up through the activity rather than the fragment view, so it stays null when the
     * activity layout has no such id.
     */
    var recyclerView: RecyclerView? = null
    var adapter: TripItineraryAdapter? = null
    /**
     * Becomes true once onActivityResult accepts an itinerary.
     */
    var hasItinerary = false
    var searchQuery = ""

    companion object{
        /**
         * Lets any thread ask for a route to be shown by posting a StartTripPlannerRunnable to the
         * UI thread; the request is dropped when the fragment has no activity.
         */
        fun showRouteOnUi(
            fragment: TripPlannerFragment,
            latitudeStart: Double,
            longitudeStart: Double,
            latitudeEnd: Double,
            longitudeEnd: Double,
            placeName: String
        ) {
            val activity: Activity? = fragment.activity

            if (activity != null) {
                activity.runOnUiThread(
                    StartTripPlannerRunnable(
                        fragment,
                        latitudeStart,
                        longitudeStart,
                        latitudeEnd,
                        longitudeEnd,
                        placeName
                    )
                )
            }
        }
    }

    /**
     * Instance shortcut that passes this fragment to the companion method.
     */
    fun showRouteOnUi(latitudeStart: Double, longitudeStart: Double, latitudeEnd: Double, longitudeEnd: Double, placeName: String) =
        Companion.showRouteOnUi(this, latitudeStart, longitudeStart, latitudeEnd, longitudeEnd, placeName)

    init {
        // Required to honour onCreateOptionsMenu
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Places must be initialized with the key before createClient is called, so these two
        // steps have to stay in this order.
        Places.initialize(
            activity as Context,
            resources.getString(R.string.google_maps_api_key)
        )
        placesClient = Places.createClient(activity as Context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu, so the trip planner menu is the only one shown.
        menu.clear()
        inflater.inflate(R.menu.trip_planner_menu, menu)

        val searchItem = menu.findItem(R.id.action_search)

        // Expanding the action view opens the search field at once; the collapse listener reacts
        // when the user closes it.
        searchItem.expandActionView()

        searchItem.setOnActionExpandListener(SearchCollapseListener(this))

        // Retrieve the SearchView widget from the menu item
        searchView = searchItem.actionView as SearchView
        // The close button is disabled and its icon removed, so the user cannot clear the field
        // through the search view.
        val cancelButton: ImageView =
            searchView.findViewById<ImageView>(R.id.search_close_btn)!!
        cancelButton.isEnabled =
            false // disable button listener
        cancelButton.setImageDrawable(null) // remove cancel button icon

        // Configure search view
        searchView.isIconified = false // expend the search view
        searchView.setIconifiedByDefault(false) // show the search view expanded at startup
        searchView.queryHint =
            resources.getString(R.string.search_name_address)

        // Customize search suggestions adapter
        val searchManager =
            activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Binds the view to the searchable configuration of the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))

        // One list instance goes to both the suggestion listener and the query listener, so both
        // work on the same entries.
        val suggestion = ArrayList<PlaceSuggestion>()

        // Cursor columns map by position onto row views: icon 1 to the image, text 1 to the title,
        // text 2 to the subtitle and icon 2 to the last image.
        val from = arrayOf(
            SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_2
        )
        val to = intArrayOf(
            R.id.imageSuggestion,
            R.id.titleSuggestion,
            R.id.subtitleSuggestion,
            R.id.imagePowerGoogleSuggestion
        )
        // Starts with no cursor, and flag 0 turns off automatic requery and the content observer.
        val suggestionAdapter = SimpleCursorAdapter(
            activity as Context,
            R.layout.my_list_item,
            null,
            from,
            to,
            0
        )
        searchView.suggestionsAdapter = suggestionAdapter

        // Suggestion and query text listeners
        searchView.setOnSuggestionListener(PlaceSuggestionListener(this, suggestion))
        searchView.setOnQueryTextListener(
            PlaceSearchListener(
                this,
                suggestion,
                suggestionAdapter
            )
        )

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_trip_planner, parent, false)

        return view
    }

    /**
     * Hides the soft keyboard the search field may have left open, but only while the fragment
     * still has an activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        val activity: Activity? = activity
        if (activity != null) activity.hideKeyboard()
    }

    /**
     * Pauses and destroys the MapView before the fragment view goes away, matching the onCreate
     * and onResume calls made in onViewCreated.
     */
    override fun onDestroyView() {
        mapView.onPause()
        mapView.onDestroy()
        super.onDestroyView()
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = activity?.findViewById(R.id.tripPlannerItinaryRecyclerView)
        layoutManager = LinearLayoutManager(activity as Context)
        recyclerView?.layoutManager = layoutManager

        val slideLayout = requireView().findViewById<SlidingUpPanelLayout>(it.briderix.busuniversal.R.id.sliding_layout)!!
        // The panel anchors at 0.4 and stays hidden until an itinerary arrives; the recycler view
        // is registered as the panel's scrollable view.
        slideLayout.anchorPoint = 0.4f
        slideLayout.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
        slideLayout.setScrollableView(recyclerView)
        slideLayout.setDragView(requireView().findViewById<LinearLayout>(it.briderix.busuniversal.R.id.drag_view))

        mapView = view.findViewById<MapView>(R.id.mapView)!!
        // The MapView gets the saved state and is resumed at once, because it does not follow the
        // fragment lifecycle on its own.
        mapView.onCreate(savedInstanceState)
        mapView.onResume()

        // A failed initialization is only printed, and setup carries on.
        try {
            MapsInitializer.initialize(activity?.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mapView.getMapAsync { googleMap ->
            this.googleMap = googleMap
            // Marker clicks open the marker's own info window, while camera moves and info window
            // clicks are ignored.
            googleMap.setOnCameraMoveListener(NoOpCameraMoveListener)
            googleMap.setOnMarkerClickListener(MarkerInfoWindowListener())
            googleMap.setOnInfoWindowClickListener(NoOpInfoWindowClickListener)

            // Enables the user location on map.
            // Checks if the ACCESS_FINE_LOCATION permission is already granted.
            if (ContextCompat.checkSelfPermission(
                    activity as Context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) {
                googleMap.isMyLocationEnabled = true
            }

            // Centers the camera on the last known location at zoom 17.5; with no location the map
            // keeps its default camera.
            val loc = LocationHolder.get(activity as Context).lastLocation

            if (loc != null) {
                val cameraPosition = CameraPosition.Builder()
                    .target(LatLng(loc.latitude, loc.longitude))
                    .zoom(17.5f)
                    .build()
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            }
        }
    }

    /**
     * Returns false for every item, so the event goes on to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean { return false }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1 with RESULT_OK and a non-null Intent is handled; any other result is
        // ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            hasItinerary = true
            searchView.clearFocus()

            // PLACE THE ARROW OVER THE ACTIONBAR (WHEN ITINERARY)
            val actionBar = activity?.actionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }

            // The itinerary and both addresses come from Intent extras. The summary and the map
            // are drawn only when the itinerary is present, and the leg list also needs both
            // addresses.
            val itineraryObj: Itinerary? = data.getParcelableExtra("itinerary")

            val fromItinerary: String? = data.getStringExtra("fromAddress")
            val toItinerary: String? = data.getStringExtra("toAddress")

            val fragmentTripTo: TextView? = activity?.findViewById(R.id.tripPlannerItinerariesRouteDestinationTextView)
            val fragmentTripTextView: TextView? = activity?.findViewById(R.id.tripPlannerItinerariesRouteTimeTextView)

            if (itineraryObj != null) {
                val timeStringResource =
                    fragmentTripTo?.context?.getString(R.string.to)
                fragmentTripTo?.text = "$timeStringResource $toItinerary"

                // Walks over 1000 m are shown in km with one decimal, formatted in the default
                // locale; shorter walks are shown in whole metres. Duration is divided by 60 and
                // truncated, so 754 gives 12 min, 1534 gives 1.5 km and 850.7 gives 850 m.
                if (itineraryObj.walkDistance > 1000) {
                    val minute = (itineraryObj.duration / 60).toInt()
                    val distance = String.format("%.1f", itineraryObj.walkDistance / 1000f)
                    fragmentTripTextView?.text = "$minute min • $distance km " +
                            fragmentTripTextView?.context?.getString(R.string.by_foot)
                } else {
                    val minute = (itineraryObj.duration / 60).toInt()
                    val distance = (itineraryObj.walkDistance).toInt()
                    fragmentTripTextView?.text = "$minute min • $distance m " +
                            fragmentTripTextView?.context?.getString(R.string.by_foot)
                }

                // Builds the list rows: a leg with routeType -1 takes one row, and any other leg
                // takes three rows tagged START, MIDDLE and END. Both maps are keyed by row, and
                // the first points back to the leg index. For legs walk, bus, walk the rows are
                // 0→0, 1 to 3→1 and 4→2, count ends at 5, and only rows 1 to 3 get a position.
                val mapLegsToOldLegs = HashMap<Int, Int>()
                val mapLeg2Position = HashMap<Int, LegPosition>()
                var count = 0
                itineraryObj.legs.forEach {
                    if (it.routeType == -1) {
                        mapLegsToOldLegs[count] =
                            itineraryObj.legs.indexOf(it)
                        count++
                    } else {
                        mapLegsToOldLegs[count] =
                            itineraryObj.legs.indexOf(it)
                        mapLegsToOldLegs[count + 1] = itineraryObj.legs.indexOf(it)
                        mapLegsToOldLegs[count + 2] = itineraryObj.legs.indexOf(it)

                        mapLeg2Position[count] = LegPosition.START
                        mapLeg2Position[count + 1] = LegPosition.MIDDLE
                        mapLeg2Position[count + 2] = LegPosition.END
                        count += 3
                    }
                }

                if (fromItinerary != null && toItinerary != null) {
                    // The adapter receives the legs, the row count and both maps; without both
                    // addresses no adapter is set.
                    adapter = TripItineraryAdapter(
                        activity as Context,
                        itineraryObj.legs,
                        count,
                        mapLegsToOldLegs,
                        mapLeg2Position,
                        fromItinerary,
                        toItinerary
                    )
                    recyclerView?.adapter = adapter
                }

                val slideLayout =
                    requireView().findViewById<SlidingUpPanelLayout>(it.briderix.busuniversal.R.id.sliding_layout)!!
                // Anchored opens the panel to the 0.4 anchor set in onViewCreated.
                slideLayout.panelState = SlidingUpPanelLayout.PanelState.ANCHORED

                // Set the itinerary over the map
                googleMap.clear()
                // The clear call above removes any earlier itinerary's lines and markers before
                // the legs are drawn.
                itineraryObj.legs.forEach {
                    // Decode the leg's encoded polyline
                    val encode = it.legGeometryPoints
                    // Decodes the standard encoded polyline format. Each character minus 63 gives
                    // a 5-bit chunk, and chunks are joined lowest bits first while the value is at
                    // least 0x20. The lowest bit of the result marks a negative value: result 3
                    // has it set, so the delta is the inverse of 1, which is -2, while result 4
                    // gives +2.
                    val len = encode.length
                    var index = 0
                    val freshPolyLine: MutableList<LatLng> = mutableListOf()
                    var lat = 0
                    var lng = 0
                    while (index < len) {
                        var b: Int
                        var shift = 0
                        var result = 0
                        do {
                            b = encode[index++].code - 63
                            result = result or (b and 0x1f shl shift)
                            shift += 5
                        } while (b >= 0x20)
                        val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                        // Each value is a delta from the previous point, so lat and lng accumulate
                        // across the whole leg.
                        lat += dlat
                        shift = 0
                        result = 0
                        do {
                            b = encode[index++].code - 63
                            result = result or (b and 0x1f shl shift)
                            shift += 5
                        } while (b >= 0x20)
                        val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                        lng += dlng
                        // Coordinates carry five decimals, so an accumulated 3850000 becomes 38.5.
                        freshPolyLine.add(
                            LatLng(
                                lat * 1e-5,
                                lng * 1e-5
                            )
                        )
                    }
                    val polylineOptions = PolylineOptions()
                    polylineOptions.addAll(freshPolyLine)
                    polylineOptions.width(7f)
                    // Legs with routeType -1 are drawn as dark grey dashes and all others as solid
                    // blue, both 7 px wide.
                    if (it.routeType == -1) {
                        polylineOptions.color(Color.DKGRAY)
                        polylineOptions.pattern(
                            listOf(
                            Gap(6.0f),
                            Dash(10.0f)
                        ))
                    } else {
                        polylineOptions.color(Color.BLUE)
                    }
                    googleMap.addPolyline(polylineOptions)

                    // The first leg marks its start and the last leg marks its end. A single-leg
                    // itinerary gets both.
                    if (itineraryObj.legs.indexOf(it) == 0) {
                        val markerOptions = MarkerOptions()
                        markerOptions
                            .position(
                                LatLng(
                                    it.from.latitude,
                                    it.from.longitude
                                )
                            )
                            .icon(markerIcon("#6dc64f"))
                        googleMap.addMarker(markerOptions)
                    }
                    if (itineraryObj.legs.indexOf(it) == itineraryObj.legs.size - 1) {
                        val markerOptions = MarkerOptions()
                        markerOptions
                            .position(
                                LatLng(
                                    it.to.latitude,
                                    it.to.longitude
                                )
                            )
                            .icon(markerIcon("#fe5c47"))
                        googleMap.addMarker(markerOptions)
                    }

                    // Legs with an empty tripId get no stop markers. An id with exactly one colon
                    // keeps the part after it, so "1:abc" becomes "abc", while "abc" or "a:b:c"
                    // stays whole.
                    if(it.tripId != "") {
                        val tripId = if (it.tripId.split(":").size == 2) it.tripId.split(":")[1]
                                     else                                it.tripId
                        val db = GtfsDatabase.get(activity as Context)

                        // TripStopsThread loads the stops. The callback posts each marker through
                        // runOnUiThread because map changes belong on the main thread, and a null
                        // stop list adds nothing.
                        TripStopsThread(db, tripId) { stops ->
                            stops?.forEach { stop ->
                                val markerOptions = MarkerOptions()
                                markerOptions
                                    .position(LatLng(stop.latitude, stop.longitude))
                                    .title(stop.name)
                                    .snippet(stop.desc)
                                    .icon(
                                        BitmapDescriptorFactory
                                            .fromResource(R.drawable.ic_map_stop))

                                // The activity is read again for each stop, since the fragment may
                                // have been detached while the query ran.
                                val activity: Activity? = activity

                                if (activity != null) {
                                    activity.runOnUiThread(
                                        AddMarkerRunnable(
                                            this@TripPlannerFragment,
                                            markerOptions
                                        )
                                    )
                                }
                            }
                        }.start()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads the banner placement and adds its view to the top ad frame; onPause removes it
        // again.
        val app: MyApplication = activity?.application as MyApplication
        val bannerPlacementID = app.actualTripBannerPlacementId

        AATKit.reloadPlacement(bannerPlacementID, true)
        val bannerView: View = AATKit.getPlacementView(bannerPlacementID)
        requireView().findViewById<FrameLayout>(it.briderix.busuniversal.R.id.main_ad_frame_upper)!!
            .addView(bannerView)
    }

    override fun onPause() {
        super.onPause()

        val app: MyApplication = activity?.application as MyApplication
        val bannerPlacementID = app.actualTripBannerPlacementId

        // A View can have only one parent, so the banner is detached here to let the next onResume
        // add it again without an exception.
        val bannerView: View = AATKit.getPlacementView(bannerPlacementID)
        if (bannerView.parent != null) {
            val bannerParent: ViewGroup = bannerView.parent as ViewGroup
            bannerParent.removeView(bannerView)
        }
    }
}
