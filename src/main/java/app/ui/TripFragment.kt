/*
 * Builds the trip screen from the route argument. onViewCreated fills the header, wires the track
 * button and starts a TripStopsThread whose result replaces the empty stops list and creates the
 * adapter, while fixes from LocationHolder run updateNearestStop. nearestStopIndex feeds the row
 * highlight, the first scroll, the map opened from the menu and each ActiveTrip call. onResume
 * registers the location callback and binds ActiveTrip. onStop unbinds and removes the updates, so
 * a followed trip continues in the service while the screen is hidden.
 */
package app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.data.ActiveTrip
import app.ui.data.GtfsDatabase
import app.ui.data.LocationHolder
import app.ui.data.TripStopsThread
import app.util.routeTypeIcon
import com.intentsoftware.addapptr.AATKit
import it.briderix.busuniversal.MyApplication
import it.briderix.busuniversal.model.Route
import it.briderix.busuniversal.model.Stop
import it.turutu.buslublin.R

/**
 * Lists the stops of one trip, highlights the stop nearest to the device and lets the user start
 * or stop stop announcements for the trip.
 */
class TripFragment : Fragment() {

    /**
     * Null only before onCreate; newInstance stores a null argument as false, so afterwards it is
     * true only when the caller passed true.
     */
    private var fromStop: Boolean? = null
    private lateinit var route: Route
    /**
     * Stays -1 until a location fix has been compared against loaded stops; this value is passed
     * as is to the map and to announce().
     */
    @JvmField var nearestStopIndex: Int = -1
    /**
     * The automatic scroll to the nearest stop runs at most once per fragment instance.
     */
    private var initialScroll: Boolean = true
    /**
     * Either name may be null; the stop tap passes an empty string instead, since
     * TimesFragment.newInstance takes non-null names.
     */
    private var transitionName1: String? = null
    private var transitionName2: String? = null
    /**
     * Empty until TripStopsThread delivers the trip's stops, so a location update before that
     * finds no nearest stop.
     */
    private lateinit var stops: ArrayList<Stop>

    // VIEWS
    @JvmField var recyclerView: RecyclerView? = null
    /**
     * These three views are null until onViewCreated finds them, and stay null if the activity has
     * no view with the id.
     */
    var trackButton: Button? = null
    var routeIconView: ImageView? = null
    var routeNameView: TextView? = null

    /**
     * Held as a field so updateNearestStop can call scrollToPositionWithOffset on the same manager
     * the list uses.
     */
    var layoutManager: LinearLayoutManager? = null
    /**
     * Null until the trip's stops load; until then updateNearestStop stores the index but rebinds
     * nothing.
     */
    @JvmField var adapter: StopAdapter? = null

    init {
        // Starting empty lets the menu and updateNearestStop read stops before the loading
        // callback replaces it.
        stops = ArrayList()
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true)
    }

    companion object {
        @JvmStatic fun newInstance(route: Route, fromStop: Boolean?, transitionName1: String?, transitionName2: String?): TripFragment {
            val fragment = TripFragment()
            val args = Bundle()
            args.putParcelable("param_route", route)
            // A Bundle boolean cannot hold null, so a null fromStop is stored as false.
            args.putBoolean("param_fromstop", fromStop == true)
            args.putString("param_transition_name1", transitionName1)
            args.putString("param_transition_name2", transitionName2)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The route argument is required: the !! throws if it is missing, and the lateinit
            // route is read by later callbacks.
            route = arguments!!.getParcelable("param_route")!!
            // getBoolean gives false when the key is absent.
            fromStop = arguments!!.getBoolean("param_fromstop")
            transitionName1 = arguments!!.getString("param_transition_name1")
            transitionName2 = arguments!!.getString("param_transition_name2")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items added by the activity, so only the trip menu is shown.
        menu.clear()
        inflater.inflate(R.menu.trip_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trip, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_map -> {
                val fragment = MapFragment()
                // If the map is opened before the stops load, it gets the empty initial list.
                fragment.stops = stops
                // This is -1 when no location fix has been matched yet.
                fragment.selectedIndex = nearestStopIndex
                // tripId comes straight from the route and may be null here.
                fragment.tripId = route.tripId
                fragment.pickMode = false

                // Adding to the back stack lets Back return to this stop list.
                fragmentManager?.beginTransaction()?.replace(R.id.flContent, fragment)?.addToBackStack("MapFragment")?.commit()
            }
            else -> return super.onOptionsItemSelected(item)
        }

        // Returning true marks the map item as handled, so the event is not passed on.
        return true
    }

    /**
     * Stores the index of the stop closest to location. A null location or an empty stop list
     * leaves the index unchanged.
     */
    private fun updateNearestStop(location: Location?) {
        if (location != null) {
            // Starting at Float.MAX_VALUE makes the first stop always win the comparison.
            var minDist = java.lang.Float.MAX_VALUE
            for (s in stops) {
                // Only latitude and longitude are set, so distanceTo measures the distance between
                // the two points; the provider string is just a label.
                val stopLocation = Location("stopLocation")
                stopLocation.latitude = s.latitude
                stopLocation.longitude = s.longitude
                val dist = location.distanceTo(stopLocation)
                // Strict less-than: when distances tie, the earlier stop keeps the index.
                if (dist < minDist) {
                    // indexOf finds the first equal element, so a stop listed twice reports its
                    // earlier position.
                    nearestStopIndex = stops.indexOf(s)
                    minDist = dist
                }
            }
            if (adapter != null) {
                val newNearestIndex = nearestStopIndex
                val oldSelectedPos = adapter!!.selectedPosition
                // Both the previously highlighted row and the new nearest row are rebound so the
                // highlight moves.
                adapter!!.notifyItemChanged(oldSelectedPos)
                adapter!!.notifyItemChanged(newNearestIndex)
                // notifyItemChanged only schedules a rebind, so setting selectedPosition right
                // after still takes effect when both rows bind.
                adapter!!.selectedPosition = newNearestIndex
            }
            // The track button appears only in fromStop mode, and only once a location fix has
            // arrived.
            if (fromStop == true && trackButton != null) {
                // Only onViewCreated hides it again.
                trackButton!!.visibility = View.VISIBLE
            }
            if (initialScroll) {
                // Cleared on the first non-null fix whether or not a scroll follows, so later
                // fixes never move the list.
                initialScroll = false
                // This guards against the -1 default before a scroll position is used.
                if (nearestStopIndex in 0 until stops.size) {
                    // Handler() uses the current thread's looper; updates arrive through
                    // requestLocation on the main looper, so the delayed scroll runs on the main
                    // thread.
                    val handler = Handler()
                    handler.postDelayed({
                        // Checked again after the one-second delay, since by then the view may
                        // have been destroyed or the adapter not yet created.
                        if (adapter != null && recyclerView != null && adapter!!.selectedPosition >= 0) {
                            // A stop in the first half jumps straight to the top of the list;
                            // other stops, and stop 0, scroll smoothly. With 20 stops, index 5
                            // jumps and index 15 scrolls.
                            if (nearestStopIndex > 0 && nearestStopIndex < adapter!!.itemCount / 2) {
                                layoutManager?.scrollToPositionWithOffset(nearestStopIndex, 0)
                            } else {
                                recyclerView?.smoothScrollToPosition(nearestStopIndex)
                            }
                        }
                    }, 1000)
                }
            }

        }
    }

    /**
     * The callback is re-registered on every resume because onStop removes the updates.
     */
    override fun onResume() {
        super.onResume()
        val locationHolder = LocationHolder.holder.get(activity as Context)
        // LocationHolder is one per app, so this assignment replaces any callback another screen
        // set, and the old one stops receiving fixes.
        locationHolder.onLocationUpdate = {
            updateNearestStop(it)
        }
        locationHolder.startUpdates()
        // bind() does nothing unless ActiveTrip is following a trip and is not yet bound.
        ActiveTrip.holder.get(activity as Context).bind()
        val app = activity?.application as MyApplication
        AATKit.reloadPlacement(app.bannerPlacementId, true)
    }

    override fun onStop() {
        super.onStop()
        // Unbinding lets a followed trip go on in the service after this screen is hidden.
        ActiveTrip.holder.get(activity as Context).unbind()
        val locationHolder = LocationHolder.holder.get(activity as Context)
        val locationCallback = locationHolder.locationCallback
        // Removes updates only if a callback was registered; onLocationUpdate stays assigned.
        if (locationCallback != null) {
            // The callback object stays in locationCallback, so the next startUpdates registers
            // that same object again.
            locationHolder.fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views are looked up through the activity, so any view in the activity with these IDs is
        // used.
        recyclerView = (activity?.findViewById(R.id.tripRecyclerView) as RecyclerView?)
        routeNameView = (activity?.findViewById(R.id.tripRouteNameTextView) as TextView?)
        routeIconView = (activity?.findViewById(R.id.tripRouteIconImageView) as ImageView?)
        trackButton = (activity?.findViewById(R.id.tripTrackButton) as Button?)

        routeNameView?.text = route.shortname
        // route.type is matched as text by routeTypeIcon.
        routeIconView?.setImageResource(route.type.routeTypeIcon())
        if (transitionName1 != null && transitionName2 != null) {
            routeNameView?.transitionName = transitionName1
        }
        // The icon gets transitionName2 even when it is null; the name view only gets one when
        // both names are given.
        routeIconView?.transitionName = transitionName2

        layoutManager = LinearLayoutManager(activity!!)
        recyclerView?.layoutManager = layoutManager
        // The click listener and the stop-tap listener below share this one app-wide ActiveTrip.
        val tripHolder = ActiveTrip.holder.get(activity!!)
        // Toggles: if the holder is already announcing this route towards the same final stop,
        // announcing stops; otherwise it starts again from the nearest stop.
        trackButton?.setOnClickListener { _ ->

            var oldAnnouncing: Pair<String?, String?>? = null

            // A running announcement is identified by route short name plus final stop name.
            if (tripHolder.stops != null && tripHolder.route != null) {
                // The holder's stops are the full list last passed to announce, so last() is that
                // trip's final stop.
                val stopName = tripHolder.stops!!.last().name
                oldAnnouncing = if (tripHolder.announcing && stopName != null)
                    Pair(tripHolder.route!!.shortname, stopName)
                else
                    null
            }

            // Needs loaded stops, because last() throws on an empty list.
            val toStopName = stops.last().name
            if (oldAnnouncing != null) {
                // Example: the holder is announcing route "7" towards stop "A" and this screen
                // shows route "7" ending at "A", so the tap stops it; if the screen showed route
                // "7" ending at "B", the tap would start a new announcement.
                if (oldAnnouncing.first == route.shortname && oldAnnouncing.second == toStopName) {
                    // stop the current announcing
                    tripHolder.announcing = false
                    // Only a bound service is told to stop; with none, just the announcing flag is
                    // cleared.
                    tripHolder.locationService?.stopLocationUpdates()
                    trackButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop_announce, 0, 0, 0)
                } else {
                    //new user announcing
                    tripHolder.announce(nearestStopIndex, route, stops)
                    trackButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_no_stop_announce, 0, 0, 0)
                }
            } else {
                //new user announcing
                tripHolder.announce(nearestStopIndex, route, stops)
                trackButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_no_stop_announce, 0, 0, 0)
            }
        }


        // Initial state: the icon offers announcing, and the button stays hidden until a location
        // fix arrives.
        trackButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop_announce, 0, 0, 0)
        trackButton?.visibility = View.INVISIBLE
        val gtfsHolder = activity?.let { GtfsDatabase.holder.get(it) }
        val tripId = route.tripId
        // The !! throws if the fragment is detached or the route has no tripId. A null stop list
        // leaves stops empty and no adapter set.
        TripStopsThread(gtfsHolder!!, tripId!!) {
            // stops and adapter are assigned in this callback directly; only the view changes are
            // posted with runOnUiThread.
            val stopsList = it
            if (stopsList != null) {
                stops = stopsList
                // Tapping a stop replaces any running announcement with a location service from
                // the nearest stop to the tapped one, then opens that stop.
                adapter = StopAdapter(stopsList, { s ->
                    tripHolder.cancelAnnounce()
                    // The tapped stop must be on ActiveTrip's held trip, which is whatever list
                    // announce last received; otherwise startLocationService returns without
                    // starting anything.
                    tripHolder.startLocationService(nearestStopIndex, s)
                    activity?.runOnUiThread { trackButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_no_stop_announce, 0, 0, 0) }
                    val stopsFragment = TimesFragment.newInstance(s, transitionName1 ?: "", transitionName2 ?: "")
                    // Added to the back stack, so Back returns from the stop's times to this trip.
                    fragmentManager?.beginTransaction()?.addToBackStack("StopsFragment")?.replace(R.id.flContent, stopsFragment)?.commit()
                })
                activity?.runOnUiThread {
                    //update direction name
                    val direction = stops[stops.size - 1].name
                    routeNameView?.text = String.format(getString(R.string.arriving_to_format), route.shortname, direction)
                    recyclerView?.adapter = adapter
                    // Scrolls only when a fix has already matched a stop and the first-fix scroll
                    // has not been used.
                    if (initialScroll && nearestStopIndex in 0 until stops.size) {
                        val handler = Handler()
                        handler.postDelayed({
                            recyclerView?.smoothScrollToPosition(nearestStopIndex)
                        }, 1000)
                    }
                }
            }
        }.start()

        // request location updates if the permission is granted
        val permissionCheck = ContextCompat.checkSelfPermission(activity as Context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Without fine location permission no updates start here, so the nearest stop stays
        // unknown.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            val locationHolder = LocationHolder.holder.get(activity as Context)
            // This is the same registration as in onResume, which runs after this and assigns the
            // callback again.
            locationHolder.onLocationUpdate = { updateNearestStop(it) }
            locationHolder.startUpdates()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
