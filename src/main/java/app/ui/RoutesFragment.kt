/*
 * Shows the routes of one agency. The agency and a transition name come from the fragment
 * arguments. The view displays the agency name, then loads that agency's routes from the GTFS
 * database. Once they arrive, a RoutesAdapter is built with a TripNavigator for this fragment and
 * attached through AttachRoutesAdapterRunnable. Each resume reloads a banner placement through
 * AATKit.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.intentsoftware.addapptr.AATKit
import app.ui.data.GtfsDatabase
import it.briderix.busuniversal.MyApplication
import it.briderix.busuniversal.R
import it.briderix.busuniversal.model.Agency
import it.briderix.busuniversal.model.Route

class RoutesFragment : Fragment() {

    private lateinit var agency: Agency
    private lateinit var transitionName: String

    var routesAdapter: RoutesAdapter? = null
    private var routes: List<Route>? = null

    companion object {

        const val DEFAULT_FLAG = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Both arguments are required, and the !! makes a missing key throw here.
            agency = requireArguments().getParcelable("param_agency")!!
            transitionName = requireArguments().getString("param_transition_name")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(it.turutu.buslublin.R.layout.fragment_routes, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        val myApp = activity?.application as MyApplication
        // The placement id is held by the application, and the placement is reloaded every time
        // the fragment resumes.
        AATKit.reloadPlacement(myApp.bannerPlacementId, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = requireView().findViewById<TextView>(R.id.routes_fragment_agency_name_tv)!!
        textView.text = agency.name
        val tv = requireView().findViewById<TextView>(R.id.routes_fragment_agency_name_tv)!!
        // Gives the agency name view the transition name passed in, so it can take part in a
        // shared-element transition under that name.
        tv.transitionName = transitionName
        val layoutManager = LinearLayoutManager(activity as Context)
        val routesRecyclerView = requireView().findViewById<RecyclerView>(R.id.routesRecyclerView)!!
        routesRecyclerView.layoutManager = layoutManager
        val gtfsDatabase = GtfsDatabase.get(activity as Context)
        // Only the adapter is created inside the completion. Attaching it is posted with
        // runOnUiThread, so the RecyclerView is touched on the main thread whichever thread runs
        // the completion. A null result leaves the list without an adapter.
        gtfsDatabase.loadRoutesForAgency(agency.id, completion = { routes: ArrayList<Route>? ->
            if (routes != null) {
                this.routes = routes
                routesAdapter = RoutesAdapter(
                    routes,
                    TripNavigator(this)
                )
                // If the fragment is no longer attached, activity is null, so the adapter is built
                // but never attached.
                activity?.runOnUiThread(
                    AttachRoutesAdapterRunnable(
                        this
                    )
                )
            }
        })
    }
}
