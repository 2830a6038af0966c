/*
 * Lets the user choose a start and a destination for a transit trip, asks an HTTP route planner
 * for itineraries between them, and lists the answers sorted. onCreate reads the starting
 * coordinates and destination name from the launching intent and runs the first search at once.
 * The toolbar action view built in onCreateOptionsMenu opens a place picker for either end or
 * swaps the two ends, and each such change ends in another call to searchItineraries. The
 * coordinate and address fields are the shared state: the picker results and the swap write them,
 * searchItineraries reads them into the request URL, and ItinerariesCallback turns the JSON reply
 * into Itinerary objects kept in itineraries. Tapping a row hands the chosen itinerary and both
 * names back to the caller and closes the screen.
 */
package it.briderix.busuniversal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActivityAdapterTask
import app.ui.ItineraryAdapter
import app.ui.ItineraryComparator
import app.ui.data.GtfsDatabase
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.result.Result
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import it.briderix.busuniversal.model.Itinerary
import it.briderix.busuniversal.model.Leg
import it.briderix.busuniversal.model.LegPoint
import it.turutu.buslublin.R
import java.util.ArrayList
import java.util.Date
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Implements the adapter's click listener so that row taps come back through onItineraryClick.
 */
class TripPlannerSearchActivity : AppCompatActivity(), ItineraryAdapter.ItineraryClickListener {
    @JvmField var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    @JvmField var adapter: ItineraryAdapter? = null
    private lateinit var fromTextView: TextView
    private lateinit var toTextView: TextView
    private lateinit var swapButton: ImageButton

    /**
     * Coordinates of both ends in degrees. They stay 0.0 when the intent lacks them, and a picked
     * place without a position leaves them unchanged.
     */
    private var fromLat = 0.0
    private var fromLon = 0.0
    private var toLat = 0.0
    private var toLon = 0.0

    /**
     * Which end the open picker edits: 1 for start, 2 for destination, 0 for none pending. It is
     * set before the picker launches and reset after a successful pick.
     */
    private var pickerMode = 0
    /**
     * Tags picker launches so that onActivityResult can recognise their results.
     */
    private val placeRequestCode = 101
    private var fromAddress: String = ""
    private var toAddress: String = ""
    /**
     * Backing list of the shown rows. It is cleared at the start of each search and replaced by a
     * sorted copy when a reply arrives.
     */
    private var itineraries = ArrayList<Itinerary>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_planner_search)

        // Initialize Google Place SDK
        Places.initialize(this, resources.getString(R.string.google_maps_api_key))

        // Create a PlacesClient
        Places.createClient(this)

        val intent = getIntent()
        // Any missing coordinate extra falls back to 0.0.
        fromLat = intent.getDoubleExtra("param_from_lat", 0.0)
        fromLon = intent.getDoubleExtra("param_from_lon", 0.0)
        toLat = intent.getDoubleExtra("param_to_lat", 0.0)
        toLon = intent.getDoubleExtra("param_to_lon", 0.0)
        // Only coordinates are passed in for the start, so it is labelled with the localized
        // current-location text.
        fromAddress = this.getString(R.string.current_location)
        // The destination name extra is required: without it the !! throws and onCreate fails.
        toAddress = intent.getStringExtra("param_address_string")!!

        // Initialize RecyclerView
        val recyclerView = findViewById<RecyclerView>(R.id.tripPlannerSearchRecyclerView)
        this.recyclerView = recyclerView

        // The first adapter wraps the same list object that searchItineraries later clears.
        recyclerView?.let {
            // Create and set the adapter
            adapter = ItineraryAdapter(itineraries, this)
            recyclerView.adapter = adapter

            // Add horizontal divider between RecyclerView lines
            val itemDecoration =
                DividerItemDecoration(recyclerView.context, RecyclerView.VERTICAL)
            // The divider is added only when the drawable resolves; otherwise the list shows no
            // separators.
            ContextCompat.getDrawable(this, R.drawable.horizontal_divider)?.let { drawable ->
                itemDecoration.setDrawable(drawable)
                recyclerView.addItemDecoration(itemDecoration)
            }

            // Create and set LinearLayoutManager
            layoutManager = LinearLayoutManager(this)
            recyclerView.layoutManager = layoutManager
        }

        // This first search runs before the options menu exists, so it uses the intent values
        // directly.
        searchItineraries(fromLat, fromLon, toLat, toLon)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.trip_planner_search_menu, menu)
        val action: MenuItem = menu.findItem(R.id.planner_action_two_search)

        // The action view holds both address fields and the swap button, so the menu layout must
        // define it or the !! throws.
        val actionView: View = action.actionView!!

        fromTextView = actionView.findViewById<TextView>(R.id.fromTextView)!!
        toTextView = actionView.findViewById<TextView>(R.id.toTextView)!!
        swapButton = actionView.findViewById<ImageButton>(R.id.swapButton)!!

        // Listener modes are 0 to pick the start, 1 to pick the destination and 2 to swap; each
        // listener is bound to one of them.
        fromTextView.setOnClickListener(ActionClickListener(0, this))

        toTextView.setOnClickListener(ActionClickListener(1, this))

        // The fields show names only, while the coordinates stay in the activity's fields.
        fromTextView.setText(fromAddress, TextView.BufferType.EDITABLE)
        toTextView.setText(toAddress, TextView.BufferType.EDITABLE)

        swapButton.setOnClickListener(ActionClickListener(2, this))

        // The view is expanded at once so both fields are visible without a tap.
        action.expandActionView()
        action.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                // Collapsing the view, for example with back, closes the whole screen; returning
                // false also refuses the collapse itself.
                finish()
                return false
            }
        })

        return true
    }

    /**
     * activity is the same instance as the outer this, and every write goes through it.
     */
    private inner class ActionClickListener(private val mode: Int, private val activity: TripPlannerSearchActivity) :
        View.OnClickListener {
        override fun onClick(view: View) {

            when (mode) {
                0, 1 -> {
                    // 0 for "from", 1 for "to"
                    activity.pickerMode = if (mode == 0) 1 else 2

                    // Set the fields to specify which types of place data to
                    // return after the user has made a selection.
                    val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)

                    // Start the autocomplete intent.
                    val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                        .build(activity)
                    // The picker asks only for ID, name and position; its answer arrives in
                    // onActivityResult with placeRequestCode.
                    activity.startActivityForResult(intent, activity.placeRequestCode)
                }
                // Exchanges the coordinates, the shown texts and the stored names, then searches
                // in reverse. For example, start A at (51.2, 22.5) and destination B at (51.3,
                // 22.6) become start B and destination A.
                2 -> {
                    val tmpToLat: Double = activity.toLat
                    activity.toLat = activity.fromLat
                    activity.fromLat = tmpToLat

                    val tmpToLon: Double = activity.toLon
                    activity.toLon = activity.fromLon
                    activity.fromLon = tmpToLon

                    // The texts are set crosswise before the names are exchanged, so each field
                    // receives the other end's old name.
                    activity.toTextView.setText(
                        activity.fromAddress,
                        TextView.BufferType.EDITABLE
                    )
                    activity.fromTextView.setText(
                        activity.toAddress,
                        TextView.BufferType.EDITABLE
                    )
                    // The names follow their coordinates, for the planner that receives them.
                    activity.fromAddress = activity.toAddress.also { activity.toAddress = activity.fromAddress }

                    // Reads the fields just swapped, so the request goes from the old destination
                    // to the old start.
                    searchItineraries(activity.fromLat, activity.fromLon, activity.toLat, activity.toLon)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes get only the default handling.
        if (requestCode == placeRequestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A successful result must carry data, or the !! throws.
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    when (pickerMode) {
                        1 -> {
                            fromAddress = place.name.toString()
                            // The start field's text update is posted to the main looper, so it
                            // runs after this callback returns.
                            val mainHandler = Handler(Looper.getMainLooper())
                            mainHandler.post {
                                Log.i("BUS_LUBLIN", "onPlaceSelected $fromAddress")
                                fromTextView.text = fromAddress
                            }
                            val fromLatLng = place.latLng
                            // If the place has no position, the name changes but the coordinates
                            // keep their old values, and the search below still uses them.
                            if (fromLatLng != null) {
                                fromLat = fromLatLng.latitude
                                fromLon = fromLatLng.longitude
                            }
                        }
                        2 -> {
                            toAddress = place.name.toString()
                            toTextView.text = toAddress
                            val toLatLng = place.latLng
                            if (toLatLng != null) {
                                toLat = toLatLng.latitude
                                toLon = toLatLng.longitude
                            }
                        }
                    }
                    // Reset before searching so that a later result with no pending picker changes
                    // neither end.
                    pickerMode = 0
                    // Any OK result triggers a new search, while a cancelled picker leaves
                    // everything as it was.
                    searchItineraries(fromLat, fromLon, toLat, toLon)
                }

                // A picker error is only logged: pickerMode stays set and no search runs.
                AutocompleteActivity.RESULT_ERROR -> {
                    val status = Autocomplete.getStatusFromIntent(data!!)
                    Log.i("BUS_LUBLIN", status.statusMessage ?: "")
                }
            }
        }
    }

    fun searchItineraries(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double) {
        // Declared var because it may be moved into the timetable's validity window below.
        var currentDate = DateTime()

        // The time string is taken before any shift; the shift keeps hour, minute and second, so
        // it still matches.
        val currentTimeAsString: String = DateTimeFormat.forPattern("HH:mm")
            .print(currentDate)

        // The validity window comes from the stored GTFS data's planner start and end dates.
        val gtfsVersion = GtfsDatabase.get(MyApplication.getInstance())
        val startDate = DateTime(gtfsVersion.otpStartDate)
        val endDate = DateTime(gtfsVersion.otpEndDate)

        // Both bounds are midnights, so any moment after midnight on the end day also counts as
        // outside the window.
        if (currentDate < startDate.withTimeAtStartOfDay() || currentDate > endDate.withTimeAtStartOfDay()) {
            // Outside the timetable's validity: move to a day after its start, keeping the current time of day
            val firstDay = DateTime(gtfsVersion.otpStartDate)
            val firstDayProperty = firstDay.dayOfWeek()
            // Picks the first day on or after the start date that has today's weekday. For
            // example, a start on Monday (1) and today Thursday (4) give (4 − 1 + 7) % 7 = 3, so
            // the Thursday after the start is used.
            currentDate = firstDayProperty.roundFloorCopy()
                .plusDays((currentDate.dayOfWeek - firstDay.dayOfWeek + 7) % 7)
                .hourOfDay().setCopy(currentDate.hourOfDay)
                .minuteOfHour().setCopy(currentDate.minuteOfHour)
                .secondOfMinute().setCopy(currentDate.secondOfMinute)
        }

        // Formatted after the shift, so the request date lies in the window whenever a shift
        // happened.
        val currentAsString: String = DateTimeFormat.forPattern("yyyyMMdd")
            .print(currentDate)

        // The old rows disappear at once while the new request is pending.
        itineraries.clear()
        this.recyclerView?.adapter?.notifyDataSetChanged()

        // A system property can replace the base address. The ends are sent as "lat%2Clon", an
        // encoded comma, with transit plus walking, at most 3000 of walking, departing at the
        // given date and time.
        val routePlannerRequest: String = System.getProperty("busuniversal.planner.url", "https://otp.transit.example/otp") +
                "/routers/" + "lublin" + "/plan" +
                "?fromPlace=" + fromLat + "%2C" + fromLon +
                "&toPlace=" + toLat + "%2C" + toLon +
                "&mode=TRANSIT%2CWALK&maxWalkDistance=3000&arriveBy=false&wheelchair=false&date=" +
                currentAsString + "&time=" + currentTimeAsString

        // The reply is handled in ItinerariesCallback; this catch covers only RuntimeExceptions
        // thrown while the request is built or started.
        try {
            Fuel.get(routePlannerRequest)
            .appendHeader(
                "Content-Type" to "application/json",
                "Accept" to "application/json"
            )
                .authentication()
                .basic("otpuser", "YOUR_OTP_PASSWORD")
                .responseString(ItinerariesCallback())
        } catch (rex: RuntimeException) {
            val logMSG =
                "Error deserializing JSON from $routePlannerRequest: ${rex.localizedMessage}"
            Log.e("BUS_LUBLIN", logMSG)
        }
    }

    /**
     * A Function3 so that Fuel's responseString accepts it, and inner so that it can write
     * itineraries and adapter.
     */
    inner class ItinerariesCallback : Function3<Request, Response, Result<String, FuelError>, Unit> {
        override fun invoke(
            request: Request,
            response: Response,
            result: Result<String, FuelError>
        ) {
            // On failure only a log line is written, and the list stays as cleared.
            when (result) {
                is com.github.kittinunf.result.Result.Failure -> Log.e("BUS_LUBLIN", "Trip planner request failed: ${result.error.localizedMessage}")
                is com.github.kittinunf.result.Result.Success -> {
                    val responseBody: String = result.get()
                    // The cast requires the reply's root to be a JSON object.
                    val plannerResponse = Parser.default().parse(StringBuilder(responseBody)) as JsonObject

                    // Get the "plan" JsonObject
                    val planJsonObject = plannerResponse.obj("plan")
                    // Without "plan" or "itineraries" no rows are added, but a new empty adapter
                    // is still attached below.
                    if (planJsonObject != null) {
                        // Get the "itineraries" JsonArray
                        val itinerariesJsonArray = planJsonObject.array<Any>("itineraries")
                        if (itinerariesJsonArray != null) {
                            for (i in itinerariesJsonArray) {
                                val itJson = i as JsonObject
                                // Absent numeric fields count as 0.
                                val duration: Int = itJson.int("duration") ?: 0
                                val walkTime: Int = itJson.int("walkTime") ?: 0
                                val transitTime: Int = itJson.int("transitTime") ?: 0
                                val waitingTime: Int = itJson.int("waitingTime") ?: 0
                                val walkDistance: Int = itJson.int("walkDistance") ?: 0
                                val transfers: Int = itJson.int("transfers") ?: 0
                                val legs = ArrayList<Leg>()
                                // A missing "legs" array yields an itinerary with no legs.
                                val legsJsonArray = itJson.array<Any>("legs")
                                if (legsJsonArray != null) {
                                    for (leg in legsJsonArray) {
                                        val legJson = leg as JsonObject
                                        // Times are epoch milliseconds and become Date objects
                                        // below; if absent they become 0, the epoch.
                                        val startTime = legJson.long("startTime") ?: 0L
                                        val endTime = legJson.long("endTime") ?: 0L
                                        val distance = legJson.int("distance") ?: 0
                                        val routeName = legJson.string("route") ?: ""
                                        // -1 marks a leg whose route type is absent.
                                        val routeType = legJson.int("routeType") ?: -1
                                        val routeId = legJson.string("routeId") ?: ""
                                        val routeShortName = legJson.string("routeShortName") ?: ""
                                        val headsign = legJson.string("headsign") ?: ""
                                        val tripId = legJson.string("tripId") ?: ""

                                        // The encoded polyline of the leg's shape comes from
                                        // legGeometry.points and is empty when absent.
                                        var polyline = ""
                                        val legGeometryJson = legJson.obj("legGeometry")
                                        if (legGeometryJson != null) {
                                            polyline = legGeometryJson.string("points") ?: ""
                                        }

                                        val fromBaseJson = legJson.obj("from")
                                        val toBaseJson = legJson.obj("to")
                                        // Legs without both endpoints are skipped
                                        if (fromBaseJson != null && toBaseJson != null) {
                                            val fromName = fromBaseJson.string("name") ?: ""
                                            // Stop IDs drop a prefix before a single colon:
                                            // "1:4521" becomes "4521", while IDs with no colon or
                                            // several colons are kept whole.
                                            val tmpPath = fromBaseJson.string("stopId").toString()
                                            val stopTmpPathSpl = tmpPath.split(":")
                                            val fromId = if (stopTmpPathSpl.size == 2) stopTmpPathSpl[1] else tmpPath
                                            val fromStopCode = fromBaseJson.string("stopCode") ?: ""
                                            val fromLatDouble = fromBaseJson.double("lat") ?: 0.0
                                            val fromLonDouble = fromBaseJson.double("lon") ?: 0.0
                                            val fromStopIndex = fromBaseJson.int("stopIndex") ?: 0
                                            val fromStopSequence = fromBaseJson.int("stopSequence") ?: 0

                                            val from = LegPoint(
                                                fromName,
                                                fromId,
                                                fromStopCode,
                                                fromLatDouble,
                                                fromLonDouble,
                                                fromStopIndex,
                                                fromStopSequence
                                            )

                                            val toName = toBaseJson.string("name") ?: ""
                                            // The destination stop ID is trimmed the same way, but
                                            // an absent ID becomes an empty string.
                                            var toId = toBaseJson.string("stopId") ?: ""
                                            val toStopCode = toBaseJson.string("stopCode") ?: ""
                                            val toLatDouble = toBaseJson.double("lat") ?: 0.0
                                            val toLonDouble = toBaseJson.double("lon") ?: 0.0
                                            val toStopIndex = toBaseJson.int("stopIndex") ?: 0
                                            val toStopSequence = toBaseJson.int("stopSequence") ?: 0

                                            val stopIdSpl = toId.split(":")
                                            if (stopIdSpl.size == 2) toId = stopIdSpl[1]

                                            val to = LegPoint(
                                                toName, toId,
                                                toStopCode, toLatDouble, toLonDouble, toStopIndex,
                                                toStopSequence
                                            )

                                            // Legs keep the order in which the reply lists them.
                                            legs.add(
                                                Leg(
                                                    Date(startTime),
                                                    Date(endTime), distance,
                                                    routeName, routeType, routeId, routeShortName,
                                                    headsign, tripId, from, to, polyline
                                                )
                                            )
                                        }
                                    }
                                }

                                // The itinerary is added even when all of its legs were skipped.
                                itineraries.add(
                                    Itinerary(
                                        duration,
                                        walkTime,
                                        transitTime,
                                        waitingTime,
                                        walkDistance,
                                        transfers, legs
                                    )
                                )
                            }
                        }
                    }
                    // Replaces the list with a sorted copy whose order comes from
                    // ItineraryComparator; the previous adapter still holds the old list.
                    itineraries = ArrayList(
                        itineraries.sortedWith(ItineraryComparator())
                    )

                    // The new adapter wraps the sorted list, and later searches clear this list
                    // through itineraries.
                    adapter = ItineraryAdapter(itineraries, this@TripPlannerSearchActivity)

                    // The sorted adapter is attached on the main thread; runOnUiThread runs the
                    // block at once if already there, or posts it otherwise.
                    runOnUiThread(ActivityAdapterTask(this@TripPlannerSearchActivity))
                }
            }
        }
    }

    /**
     * Sends the chosen itinerary back with both names as currently stored, including any swaps,
     * under result code OK.
     */
    override fun onItineraryClick(itinerary: Itinerary) {
        val resultIntent = Intent()
        resultIntent.putExtra("itinerary", itinerary)
        resultIntent.putExtra("fromAddress", fromAddress)
        resultIntent.putExtra("toAddress", toAddress)
        setResult(RESULT_OK, resultIntent)
        // Finishing right after setResult delivers the result to the launching activity.
        this.finish()
    }
}
