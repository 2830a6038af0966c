/*
 * Fills one stops list from one of three sources, chosen on each refresh: the favourites store
 * read directly, a search thread for a non-empty query, or a location fetch followed by a
 * nearby-stops thread. Results may arrive on other threads, so they all go through show. show
 * builds a fresh adapter and posts its attachment, and the spinner's stop, to the main looper.
 * Tapping a stop or one of its routes replaces this screen in its container with the times or trip
 * screen and keeps it on the back stack.
 */
package app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.data.FavoritesStore
import app.ui.data.GtfsDatabase
import app.ui.data.LocationHolder
import app.ui.data.NearbyStopsThread
import app.ui.data.StopSearchThread
import it.briderix.busuniversal.model.Route
import it.briderix.busuniversal.model.Stop
import it.turutu.buslublin.R

/**
 * The stops list: nearby stops (nearest first, from the device location), a search by stop id or
 * name, or (newInstance(true)) the favourites in edit mode. With pickMode set, tapping a stop
 * returns its id to the target fragment (StopPickListener).
 */
class BusStopFragment : Fragment(), StopsAdapter.StopActionListener {
    @JvmField var statusText: TextView? = null
    @JvmField var emptyView: TextView? = null
    @JvmField var swipeRefresh: SwipeRefreshLayout? = null
    @JvmField var recyclerView: RecyclerView? = null
    var adapter: StopsAdapter? = null
    var pickMode = false
    /**
     * The search box writes this field on the main thread and the thread callbacks read it, so it
     * is volatile. An empty value means the nearby list is wanted.
     */
    @Volatile private var query = ""
    /**
     * Read from the arguments on every use. A fragment built without newInstance has no arguments
     * and counts as not favourites.
     */
    private val favorites get() = arguments?.getBoolean("param_favorites") ?: false

    companion object {
        const val NEARBY_METERS = 1000.0

        @JvmStatic
        fun newInstance(favorites: Boolean) = BusStopFragment().apply { arguments = bundleOf("param_favorites" to favorites) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_bus_stop, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        statusText = view.findViewById(R.id.stopsStatusTextView)
        // Both fields point to the same view, so status messages and the empty-list message share
        // one TextView.
        emptyView = statusText
        swipeRefresh = view.findViewById(R.id.stopsSwipeRefresh)
        // An empty list until the stops come: without an adapter a pull never reaches swipeRefresh.
        recyclerView = view.findViewById<RecyclerView>(R.id.stopsRecyclerView)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = StopsAdapter(ArrayList(), favorites, this@BusStopFragment)
        }
        swipeRefresh?.setOnRefreshListener { refresh() }
        val search = view.findViewById<EditText>(R.id.stopsSearchEditText)!!
        search.visibility = if (favorites) View.GONE else View.VISIBLE
        search.doAfterTextChanged { query = it.toString().trim(); refresh() }
        // The permission is asked for only on first creation (savedInstanceState null), so a
        // recreated view doesn't ask again. Favourites mode never asks, because it reads no
        // location.
        if (!favorites && savedInstanceState == null && !hasLocationPermission()) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }

    /** Loads the list on each return: after the first steps' download, or a permission answer. */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Loads the list again: favourites, the search results, or the stops around the device. */
    private fun refresh() {
        // The query is copied so the search callback can compare the text it searched with the
        // current text. If the user types "ab" and then "abc", late results for "ab" are dropped.
        val q = query
        when {
            favorites -> show(FavoritesStore.get(requireContext().applicationContext).favorites, true)
            q.isNotEmpty() -> StopSearchThread(GtfsDatabase.get(requireContext().applicationContext), q) { stops ->
                if (q == query) show(stops ?: ArrayList(), false)
            }.start()
            // Without the permission, or with location services off, only a status message is
            // posted and no fetch starts.
            !hasLocationPermission() || !LocationManagerCompat.isLocationEnabled(
                requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            ) -> Handler(Looper.getMainLooper()).post(StatusRunnable(1, this))
            else -> {
                Handler(Looper.getMainLooper()).post(StatusRunnable(0, this))
                // The spinner is turned on here. show turns it off, or the kind-1 location
                // callback does when no location comes back.
                swipeRefresh?.isRefreshing = true
                LocationHolder.get(requireContext()).fetchLastLocation(BusStopLocationCallback(1, this))
            }
        }
    }

    /** The stops within NEARBY_METERS of location, nearest first. */
    fun handleLocation(location: Location) {
        // The location can arrive after the fragment has been detached. Then there is no context
        // and nothing is loaded.
        val context = context ?: return
        // A search typed while the location was being fetched wins: nearby results are shown only
        // if the query is still empty.
        NearbyStopsThread(GtfsDatabase.get(context.applicationContext), NEARBY_METERS, location.latitude, location.longitude) { stops ->
            if (query.isEmpty()) show(stops ?: ArrayList(), false)
        }.start()
    }

    /** Any thread: a new adapter over stops, attached on the main thread (SetAdapterRunnable). */
    private fun show(stops: ArrayList<Stop>, editable: Boolean) {
        // In pick mode the picker makes a row tap return the stop instead of showing its routes.
        adapter = StopsAdapter(stops, editable, this, if (pickMode) StopPickListener(this) else null)
        Handler(Looper.getMainLooper()).post {
            // A post that runs after the view is destroyed does nothing.
            if (view != null) {
                SetAdapterRunnable(this).run()
                swipeRefresh?.isRefreshing = false
                if (stops.isEmpty()) emptyView?.setText(if (editable) R.string.no_favorite_stops else R.string.no_stops_found)
            }
        }
    }

    override fun onStopClick(root: View, stop: Stop, numberTv: TextView, nameTv: TextView) =
        open(TimesFragment.newInstance(stop, numberTv.transitionName, nameTv.transitionName))

    override fun onStopClick(route: Route, routeNameTextView: TextView, iconImageView: ImageView) =
        open(TripFragment.newInstance(route, true, routeNameTextView.transitionName, iconImageView.transitionName))

    private fun open(fragment: Fragment) {
        // Passing this fragment's own container id swaps this screen out, and Back restores it
        // from the back stack.
        parentFragmentManager.beginTransaction().replace(id, fragment).addToBackStack(null).commit()
    }
}
