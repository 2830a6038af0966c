/*
 * Shows the manage screen, a list whose adapter reports the tapped row number to a callback that
 * runs that row's action. onViewCreated sets the toolbar title, sets up the list's layout manager,
 * divider and adapter, and prepares a tooltip bubble. tooltipLayout and tooltipRunnable are shared
 * by showing that bubble, its timed auto-hide and a tap that hides it early. onResume reloads the
 * banner placement each time the fragment resumes.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.data.ActiveTrip
import app.ui.data.ConfigCache
import app.ui.data.GtfsDatabase
import com.daasuu.bl.BubbleLayout
import com.intentsoftware.addapptr.AATKit
import it.briderix.busuniversal.MyApplication
import it.briderix.busuniversal.OnboardingActivity
import it.briderix.busuniversal.R

class ManageFragment : Fragment() {

    /**
     * Posted with a delay and also removed by the bubble's click listener, so it is assigned
     * before either can run.
     */
    lateinit var tooltipRunnable: Runnable
    /**
     * Looked up in the activity's layout rather than the fragment's view; while null, every
     * tooltip step is skipped.
     */
    var tooltipLayout: BubbleLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_manage, container, false)
    }

    override fun onResume() {
        super.onResume()
        AATKit.reloadPlacement((activity?.application as MyApplication).bannerPlacementId, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title view belongs to the activity, so a null activity leaves the title unchanged.
        val titleTextView: TextView? = activity?.findViewById(R.id.toolbar_title_text_view)
        titleTextView?.setText(R.string.manage_title)

        // Showing and cancelling the auto-hide both go through this one handler, which
        // removeCallbacks needs in order to cancel the posted runnable.
        val handler = Handler()
        tooltipRunnable = Runnable {
            tooltipLayout?.visibility = View.INVISIBLE
        }
        tooltipLayout = activity?.findViewById(R.id.manageTooltip)
        // A tap hides the bubble at once and cancels the pending auto-hide.
        tooltipLayout?.setOnClickListener {
            tooltipLayout?.visibility = View.INVISIBLE
            handler.removeCallbacks(tooltipRunnable)
        }

        val layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.manageRecyclerView)!!.layoutManager = layoutManager

        val dividerItemDecoration = DividerDecoration(requireActivity(), R.color.manage_separator, 0.5f)
        requireView().findViewById<RecyclerView>(R.id.manageRecyclerView)!!.addItemDecoration(dividerItemDecoration)

        // Receives the tapped row number; numbers not matched below do nothing.
        requireView().findViewById<RecyclerView>(R.id.manageRecyclerView)!!.adapter = ManageAdapter {
            when (it) {
                1 -> {
                    val gtfsDatabase = GtfsDatabase.holder.get(requireActivity())
                    val activeTrip = ActiveTrip.holder.get(requireActivity())
                    // Row 1 does nothing until the database file exists.
                    if (gtfsDatabase.hasDatabaseFile()) {
                        val route = activeTrip.route
                        // An active trip with a route replaces the content area with the trip
                        // screen and adds it to the back stack, so Back returns here; an active
                        // trip without a route does nothing.
                        if (activeTrip.active) {
                            if (route != null) {
                                val tripFragment = TripFragment.newInstance(route, null, null, null)
                                fragmentManager?.beginTransaction()?.replace(R.id.flContent, tripFragment)?.addToBackStack("TripFragment")?.commit()
                            }
                        } else {

                            tooltipLayout?.let { layout ->

                                // Show the tooltip at the second row and hide it again after 10 seconds
                                val recyclerView = requireView().findViewById<RecyclerView>(R.id.manageRecyclerView)!!
                                val mCurrentViewHolder = recyclerView.findViewHolderForAdapterPosition(1)
                                val cell = mCurrentViewHolder?.itemView

                                // Holds the cell's screen x and y; it stays at zero if no holder
                                // is bound at position 1.
                                val location = IntArray(2)
                                cell?.getLocationOnScreen(location)
                                val mCurrentPosY = location[1]

                                // Centers the bubble on the cell's width and places it 10 px above
                                // the cell's on-screen top: a 1080 px cell with a 400 px bubble
                                // gives x = 340.
                                layout.x = (cell!!.width - layout.getWidth()) / 2f
                                layout.y = mCurrentPosY - 10f
                                layout.visibility = View.VISIBLE

                                handler.postDelayed(tooltipRunnable, 10000)
                            }
                        }
                    }
                }
                2 -> {
                    val configCache = ConfigCache.holder.get(requireActivity())
                    // The address comes from the remote config that ConfigCache holds, and the app
                    // that handles VIEW for that URI opens it.
                    val marketingURL = configCache.remoteConfig.getString("marketing_url");
                    val uri: Uri = Uri.parse(marketingURL)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                3 -> {
                    val configCache = ConfigCache.holder.get(requireActivity())
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, configCache.remoteConfig.getString("share_title"))
                    // Line breaks are stored as a backslash followed by n, so "a\\nb" becomes two
                    // lines here.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, configCache.remoteConfig.getString("share_content").replace("\\n", "\n"))
                    shareIntent.type = "text/plain"
                    // A chooser lets the user pick the target app and uses the send_to text as its
                    // title.
                    startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.send_to)))
                }
                4 -> {
                    // SENDTO with a bare mailto: URI matches only email apps; the recipient and
                    // subject come from the extras.
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse("mailto:")
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Bus Lublin")
                    val activity = requireActivity()
                    // Starting an intent with no matching app would throw, so the code checks
                    // first and otherwise shows an error dialog whose button only dismisses it.
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        startActivity(intent)
                    } else {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(R.string.error_open_email_title)
                        builder.setMessage(R.string.error_open_email_message)
                        builder.setPositiveButton("YES") { _, _ ->  }
                        builder.show()
                    }
                }
                5 -> {
                    requireActivity().startActivity(Intent(activity, OnboardingActivity::class.java))
                }
                6 -> {
                    val configCache = ConfigCache.holder.get(requireActivity())
                    // Opens a fixed web page instead of a remote config value.
                    val uri: Uri = Uri.parse("https://app.example/bus/bus_lublin.html")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        }

    }
}
