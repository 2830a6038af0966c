/*
 * Hosts the agency list. Once the view exists, it gives the RecyclerView a vertical layout and
 * starts a query thread on the timetable database. That thread's callback fills adapter and
 * attaches it. Each resume also reloads the banner ad placement. Because adapter is lateinit,
 * reading it before the callback has run throws.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.data.AgencyQueryThread
import app.ui.data.GtfsDatabase
import com.intentsoftware.addapptr.AATKit
import it.briderix.busuniversal.MyApplication
import it.turutu.buslublin.R

/** The timetable's agencies; tapping one opens its routes (AgencyClickListener). */
class AgenciesFragment : Fragment() {
    /** Set by AgenciesCallback once the agencies are read. */
    lateinit var adapter: AgencyAdapter
    /** The shared name's move to the routes screen lasts timeoutMs after an intervalMs delay. */
    @JvmField val timeoutMs: Long = 300
    @JvmField val intervalMs: Long = 100

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_agencies, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.agenciesRecyclerView)!!.layoutManager = LinearLayoutManager(requireContext())
        AgencyQueryThread(GtfsDatabase.get(requireContext()), AgenciesCallback(this)).start()
    }

    override fun onResume() {
        super.onResume()
        // The cast needs the application object to be MyApplication, which supplies the placement
        // id.
        AATKit.reloadPlacement((requireActivity().application as MyApplication).bannerPlacementId, true)
    }
}
