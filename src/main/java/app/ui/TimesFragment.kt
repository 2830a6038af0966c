/*
 * Shows the routes at one stop, using the stop and transition names that newInstance puts in the
 * arguments. onViewCreated binds the header, shows any routes the stop already carries and calls
 * loadTimes, and each swipe refresh calls it again. loadTimes prefers the local GTFS database: its
 * routes for now are stored on the stop, posted to the adapter and then passed with their trip ids
 * to RouteFetcher. Without a database file, RouteFetcher is asked on its own. Results always reach
 * the views through the main looper.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.intentsoftware.addapptr.AATKit
import app.ui.data.GtfsDatabase
import app.ui.data.currentDateTimeUpdated
import it.briderix.busuniversal.MyApplication
import it.briderix.busuniversal.model.Route
import it.briderix.busuniversal.model.Stop
import it.turutu.buslublin.R

class TimesFragment : Fragment() {
    private lateinit var stop: Stop
    private lateinit var transitionName1: String
    private lateinit var transitionName2: String
    /**
     * These views are looked up through the activity in onViewCreated, so each is null before then
     * or when the activity has no view with that id.
     */
    @JvmField var timesRecyclerView: RecyclerView? = null
    private var stopNumberTextView: TextView? = null
    private var stopNameTextView: TextView? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Created in onViewCreated only when the stop already carries a route list; otherwise it stays
     * null here.
     */
    @JvmField var adapter: TimesAdapter? = null
    @JvmField var swipeContainer: SwipeRefreshLayout? = null

    private fun loadTimes() {
        val routeFetcher = RouteFetcher()
        val gtfsDatabase = GtfsDatabase.get(activity as Context)
        // The branch also sets fetchRoutes's second argument: true after the database supplied the
        // routes, false when there is no database file.
        if (gtfsDatabase.hasDatabaseFile()) {
            gtfsDatabase.loadRoutes(stop.id, currentDateTimeUpdated().toDate(), completion = object : (ArrayList<Route>?) -> Unit {
                override fun invoke(routes: ArrayList<Route>?) {
                    // A null result only stops the refresh indicator and keeps the stop's earlier
                    // route list.
                    if (routes != null) {
                        stop.routeList = routes
                        // Posting to the main looper keeps the adapter update on the UI thread,
                        // whatever thread runs this completion.
                        Handler(Looper.getMainLooper()).post(UpdateRoutesAdapterRunnable(this@TimesFragment, routes))
                        val routesMap: HashMap<String, String?> = HashMap()
                        // Maps each route id to its trip id; when two routes share an id, the
                        // later route's trip id wins.
                        for (route in routes) {
                            routesMap[route.id] = route.tripId
                        }
                        routeFetcher.fetchRoutes(stop, true, RouteNamesCallback(this@TimesFragment, routesMap))
                    } else Handler(Looper.getMainLooper()).post { swipeContainer?.isRefreshing = false }
                }
            })
        } else {
            // Here an empty list counts like null and only stops the refresh indicator.
            routeFetcher.fetchRoutes(this.stop, false, completion = { routes: ArrayList<Route>? ->
                if (routes != null && routes.size > 0) {
                    Handler(Looper.getMainLooper()).post(
                        UpdateRoutesAdapterRunnable(
                            this, routes
                        )
                    )
                } else Handler(Looper.getMainLooper()).post { swipeContainer?.isRefreshing = false }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // newInstance always puts all three keys; the !! throws if one is missing.
            stop = requireArguments().getParcelable("param_stop")!!
            transitionName1 = requireArguments().getString("param_transition_name1")!!
            transitionName2 = requireArguments().getString("param_transition_name2")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_times, container, false)
    }

    override fun onResume() {
        super.onResume()
        val myApp = activity?.application as MyApplication
        // Each resume reloads the banner placement whose id the application object holds.
        AATKit.reloadPlacement(myApp.bannerPlacementId, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timesRecyclerView = activity?.findViewById(R.id.timesRecyclerView)
        stopNumberTextView = activity?.findViewById(R.id.timesStopNumberTextView)
        stopNameTextView = activity?.findViewById(R.id.timesStopNameTextView)
        swipeContainer = activity?.findViewById(R.id.timesSwipeContainer)
        layoutManager = LinearLayoutManager(activity as Context)
        timesRecyclerView?.layoutManager = layoutManager
        stopNumberTextView?.text = stop.number
        stopNameTextView?.text = stop.name
        stopNumberTextView?.transitionName = transitionName1
        stopNameTextView?.transitionName = transitionName2
        val routes = stop.routeList
        if (routes != null) {
            adapter = TimesAdapter(routes)
            timesRecyclerView?.adapter = adapter
        }
        loadTimes()
        // Every swipe starts a new load; loadTimes clears the indicator only on the paths that
        // receive no routes.
        swipeContainer?.setOnRefreshListener {
            loadTimes()
        }
    }

    companion object {
        /**
         * Builds the bundle that onCreate reads, so the keys must match those used there.
         */
        @JvmStatic
        fun newInstance(stop: Stop, transitionName1: String, transitionName2: String) = TimesFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_stop", stop)
                putString("param_transition_name1", transitionName1)
                putString("param_transition_name2", transitionName2)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
