/*
 * Answers stop and departure questions from a read-only GTFS SQLite file, gtfs_lublin.db, kept in
 * the app's files directory, and tracks which date range and revision that data covers. At
 * construction, the saved range and revision are read from the "database.save" preferences.
 * syncFromFirebase then fills the pending fields, the otp dates and agencyName from the GTFS_NEW
 * node. saveMetadata copies the pending values into the preferences and the saved fields. Queries
 * open the file lazily through openDatabaseIfNeeded. loadRoutes works on its own thread and
 * reports through a callback. currentDateTimeUpdated uses the saved range to move a moment into
 * it.
 */
package app.ui.data

import android.content.Context
import android.content.ContextWrapper
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.location.Location
import android.util.Log
import androidx.core.content.edit
import app.ui.SingletonHolder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import it.briderix.busuniversal.model.Route
import it.briderix.busuniversal.model.RouteTime
import it.briderix.busuniversal.model.Stop
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.io.File
import java.util.ArrayList
import java.util.Date

class GtfsDatabase internal constructor(context: Context) : ContextWrapper(context) {
    /**
     * Stays null until openDatabaseIfNeeded succeeds, so every query checks it or opens the file
     * first.
     */
    @JvmField var database: SQLiteDatabase? = null

    /**
     * The pending values come only from syncFromFirebase and become saved values only when
     * saveMetadata runs.
     */
    private var pendingStartDate: Date?
    private var pendingEndDate: Date?
    @JvmField var pendingRevision: Int = 0
    private var dataSize: Long = 0
    /**
     * Set only from the remote node and never written to preferences, so they are null after each
     * restart until sync data arrives.
     */
    var otpStartDate: Date?
    var otpEndDate: Date?
    var savedStartDate: Date?
    var savedEndDate: Date?
    @JvmField var savedRevision: Int = 0

    @JvmField val earthRadius = 6378137.0
    @JvmField var agencyName: String

    /**
     * The companion hands DatabaseFactory.INSTANCE to SingletonHolder, and holder exposes the
     * companion itself to Java callers.
     */
    companion object : SingletonHolder<GtfsDatabase, Context>(DatabaseFactory.INSTANCE) { @JvmField val holder = this }

    init {
        // A missing key and a blank value both fall back to "", which leaves the saved dates null
        // and the revision 0.
        val prefs = getSharedPreferences("database.save", MODE_PRIVATE)
        val startDateString = prefs.getString("DatabaseValidityStart", "")
        if (startDateString != null && startDateString != "") {
            savedStartDate = DateUtils.parse(startDateString, "yyyyMMdd")
        } else {
            savedStartDate = null
        }
        val endDateString = prefs.getString("DatabaseValidityEnd", "")
        if (endDateString != null && endDateString != "") {
            savedEndDate = DateUtils.parse(endDateString, "yyyyMMdd")
        } else {
            savedEndDate = null
        }
        val str = prefs.getString("Revision", "") ?: ""
        savedRevision = if (str != "") Integer.parseInt (str) else 0
        pendingStartDate = null
        pendingEndDate = null
        otpStartDate = null
        otpEndDate = null
        pendingRevision = 0
        agencyName = ""
    }

    /**
     * Runs caller-supplied SQL whose columns must come in this order: id, code, name, desc,
     * latitude, longitude, zone. Returns null if the file can't be opened or the SQL fails. Rows
     * with an empty or null id, code or name are dropped.
     */
    fun queryStops(where: String, nearestLocation: Location? = null): ArrayList<Stop>? {
        if (database == null && !openDatabaseIfNeeded())
            return null

        val stops: ArrayList<Stop> = arrayListOf<Stop> ()
        var c: Cursor
        try {
            c = database!!.rawQuery(where, null)
        } catch (error: SQLiteException) {
            Log.i("BUS_LUBLIN", error.localizedMessage)
            return null
        }

        while (c.moveToNext()) {
            var validStop: Boolean = true

            val id = c.getString(0)
            if (id == null || id == "")
                validStop = false

            val code = c.getString(1)
            if (code == null || code == "")
                validStop = false

            val name = c.getString(2)
            if (name == null || name == "")
                validStop = false

            val desc = c.getString(3) ?: ""

            val latitude = c.getDouble(4)
            val longitude = c.getDouble(5)

            // Stays -1 when no location is given. Otherwise it is the distance in whole metres,
            // truncated (123.9 m gives 123).
            var distance = -1
            if (nearestLocation != null) {
                val loc1 = Location("")
                loc1.latitude = nearestLocation.latitude
                loc1.longitude = nearestLocation.longitude
                val loc2 = Location("")
                loc2.latitude = latitude
                loc2.longitude = longitude
                distance = loc1.distanceTo(loc2).toInt()
            }

            val zone = c.getString(6) ?: ""

            if (validStop)
                stops.add(Stop(id, code, name, desc, id, distance, latitude, longitude, zone))
        }

        c.close()
        return stops
    }

    /**
     * Runs on a new thread, so completion is also called on that thread and must switch threads
     * itself before touching UI.
     */
    fun loadRoutes(stopId: String, date: Date, completion: ((routes: ArrayList<Route>?) -> Unit)) {
        val thr1 = Thread (Runnable () {
            var routes: ArrayList<Route>? = null
            if (database != null || openDatabaseIfNeeded()) {
                routes = ArrayList<Route> ()

                // Today's services plus yesterday's services running past midnight
                var where = ""
                val calendar = DateTime(date)
                // Formats the date as yyyy-MM-dd and the time as HH:mm:ss, because the query
                // compares them with the stored columns as text.
                val date_str = String.format("%04d-%02d-%02d", calendar.year().get(), calendar.monthOfYear().get(), calendar.dayOfMonth ().get())
                val time_str = String.format("%02d:%02d:%02d", calendar.hourOfDay().get(), calendar.minuteOfHour().get(), calendar.secondOfMinute().get())
                val calendarYesterday = calendar.minusDays(1)
                val date_yesterday_str = String.format("%04d-%02d-%02d", calendarYesterday.year().get(), calendarYesterday.monthOfYear().get(), calendarYesterday.dayOfMonth ().get())
                // GTFS lets yesterday's trips list times past midnight as hours of 24 or more, so
                // a query at 00:30:00 also matches yesterday's services at or after 24:30:00.
                val time_overnight_str = String.format("%02d:%02d:%02d", calendar.hourOfDay().get() + 24, calendar.minuteOfHour().get(), calendar.secondOfMinute().get())
                where += "SELECT route_id, route_short_name, route_long_name, route_type, trip_headsign, trip_id, GROUP_CONCAT(arrival_time) gr_arrival_time FROM (" +
                        "SELECT r.route_id, r.route_short_name, r.route_long_name, route_type, trip_headsign, st.arrival_time, t.trip_id FROM " +
                        "stop_times st INNER JOIN trips t ON t.trip_id = st.trip_id " +
                        "INNER JOIN routes r ON r.route_id = t.route_id INNER JOIN calendar_dates cd ON t.service_id = cd.service_id WHERE st.stop_id = ?" +
                        " AND ( (cd.date = '" + date_str + "' AND st.arrival_time >= '" + time_str + "') OR (cd.date = '" + date_yesterday_str + "' AND st.arrival_time >= '" + time_overnight_str + "') ) AND cd.exception_type = 1 ORDER BY st.arrival_time) " +
                        "GROUP BY route_short_name ORDER BY LENGTH(route_short_name), route_short_name"
                var c: Cursor? = null
                try {
                    // The grouped query returns one row per route_short_name. The route's arrival
                    // times are joined by commas, and short names are sorted by length and then by
                    // text, so "2" comes before "10". The other non-aggregated columns come from
                    // one of the group's rows.
                    c = database!!.rawQuery(where, arrayOf(stopId))
                } catch (error: SQLiteException) {
                    Log.i("BUS_LUBLIN", error.localizedMessage)
                    routes = null
                }

                if (c != null) {
                    while (c.moveToNext()) {
                        var check = true
                        val route_id = c.getString(0)
                        if (route_id == "") check = false

                        // Spaces in a short name become line breaks, so "N 1" is shown as "N" over
                        // "1".
                        val route_short_name = c.getString(1).replace(' ', '\n')
                        if (route_short_name == "") check = false

                        val route_long_name = c.getString(2)
                        val route_type = c.getString(3)
                        if (route_type == "") check = false

                        val trip_headsign = c.getString(4)
                        if (trip_headsign == "") check = false

                        val trip_id = c.getString(5)
                        if (trip_id == "") check = false

                        val gr_arrival_time = c.getString(6)
                        val route_times = arrayListOf<RouteTime> ()
                        if (gr_arrival_time != "") {
                            val arrival_times = gr_arrival_time.split(',')
                            // Keeps at most three times that are under 240 minutes away; later
                            // times are skipped, and the loop goes on until three are found. For
                            // minutes 5, 300, 20, 35, 50 it keeps 5, 20 and 35.
                            var n = 3
                            for (arrival_time in arrival_times) {
                                val arrival_time_minutes = DateUtils.minutesUntil(arrival_time, date)
                                if (arrival_time_minutes < 4*60) {
                                    route_times.add(RouteTime(arrival_time_minutes, false))
                                    n -= 1
                                }
                                if (n == 0) break
                            }
                        } else {
                            check = false
                        }
                        if (check && route_short_name != "") {
                            routes!!.add(Route (route_id, trip_id, route_short_name, route_long_name, route_type, trip_headsign, route_times, ""))
                        }
                    }
                    c.close()
                }
            }

            // Fall back to the weekday schedule when nothing was found for the date
            if (routes?.size ?: 0 <= 0) {
                routes = null
                if (database != null || openDatabaseIfNeeded()) {
                    routes = arrayListOf<Route> ()
                    val calendar1 = DateTime(date)
                    // Joda numbers Monday as 1 through Sunday as 7, so weekday runs from 2 for
                    // Monday to 8 for Sunday. It is compared as text with cd.day_of_week.
                    val weekday = calendar1.dayOfWeek().get() + 1
                    val time1_str = String.format("%02d:%02d:%02d", calendar1.hourOfDay().get(), calendar1.minuteOfHour().get(), calendar1.secondOfMinute().get())
                    var where1 = ""
                    where1 += "SELECT route_id, route_short_name, route_long_name, route_type, trip_headsign, trip_id, GROUP_CONCAT(arrival_time) gr_arrival_time FROM (" +
                            "SELECT r.route_id, r.route_short_name, r.route_long_name, route_type, trip_headsign, st.arrival_time, t.trip_id FROM " +
                            "stop_times st INNER JOIN trips t ON t.trip_id = st.trip_id " +
                            "INNER JOIN routes r ON r.route_id = t.route_id INNER JOIN calendar_dates cd ON t.service_id = cd.service_id WHERE st.stop_id = ?" +
                            " AND cd.day_of_week = '" + weekday + "' AND st.arrival_time >= '" + time1_str + "' AND cd.exception_type = 1 ORDER BY st.arrival_time) " +
                            "GROUP BY route_short_name ORDER BY LENGTH(route_short_name), route_short_name"

                    var c: Cursor? = null
                    try {
                        c = database!!.rawQuery(where1, arrayOf(stopId))
                    } catch (error: SQLiteException) {
                        Log.i("BUS_LUBLIN", error.localizedMessage)
                        routes = null
                    }

                    if (c != null) {
                        while (c.moveToNext()) {
                            var check = true
                            val route_id = c.getString(0)
                            if (route_id == "") check = false

                            val route_short_name = c.getString(1).replace(' ', '\n')
                            if (route_short_name == "") check = false

                            val route_long_name = c.getString(2)
                            val route_type = c.getString(3)
                            if (route_type == "") check = false

                            val trip_headsign = c.getString(4)
                            if (trip_headsign == "") check = false

                            val trip_id = c.getString(5)
                            if (trip_id == "") check = false

                            val gr_arrival_time = c.getString(6)
                            val route_times = arrayListOf<RouteTime> ()
                            if (gr_arrival_time != "") {
                                val arrival_times = gr_arrival_time.split(',')
                                var n = 3
                                for (arrival_time in arrival_times) {
                                    val arrival_time_minutes = DateUtils.minutesUntil(arrival_time, date)
                                    if (arrival_time_minutes < 4*60) {
                                        route_times.add(RouteTime(arrival_time_minutes, false))
                                        n -= 1
                                    }
                                    if (n == 0) break
                                }
                            } else {
                                check = false
                            }
                            if (check && route_short_name != "") {
                                routes!!.add(Route (route_id, trip_id, route_short_name, route_long_name, route_type, trip_headsign, route_times, ""))
                            }
                        }
                        c.close()
                    }
                }
            }

            // The callback gets null if the file can't be opened or the fallback query throws. It
            // gets an empty list if the fallback ran but no row passed the checks.
            completion(routes)
        })
        thr1.start()
    }

    /** An agency's routes, one per short name and headsign, on AgencyRoutesThread (completion runs there). */
    fun loadRoutesForAgency(agencyId: String, completion: (ArrayList<Route>?) -> Unit) = AgencyRoutesThread(this, completion, agencyId).start()

    /**
     * Synchronized because loader threads and callers may reach it at the same time. A failed open
     * leaves database null, so the next call tries again.
     */
    @Synchronized
    fun openDatabaseIfNeeded(): Boolean {
        if (database != null) return true

        if (!hasDatabaseFile()) return false

        try {
            database = SQLiteDatabase.openDatabase(filesDir.toString() + "/gtfs_lublin.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY)
        } catch (error: SQLiteException) {
            return false
        }
        return true
    }

    fun hasDatabaseFile(): Boolean {
        val db_path = filesDir.toString() + "/gtfs_lublin.db"
        return File(db_path).exists()
    }

    /**
     * commit = true writes synchronously before the saved fields are updated. A null pending date
     * stores null, which removes the key, so init later reads that date back as null. If sync data
     * has not arrived yet, this stores null dates and revision 0.
     */
    fun saveMetadata() {
        val prefs = getSharedPreferences("database.save", MODE_PRIVATE)
        prefs.edit(commit = true) {
            putString(
                "DatabaseValidityStart",
                if (pendingStartDate != null) DateUtils.format(pendingStartDate!!, "yyyyMMdd") else null
            )
            putString(
                "DatabaseValidityEnd",
                if (pendingEndDate != null) DateUtils.format(
                    pendingEndDate!!,
                    "yyyyMMdd"
                ) else null
            )
            putString("Revision", pendingRevision.toString())
        }

        savedStartDate = pendingStartDate
        savedEndDate = pendingEndDate
        savedRevision = pendingRevision
    }

    /**
     * Nothing is persisted here. addValueEventListener keeps listening, so every later change to
     * GTFS_NEW overwrites these fields again, and each call adds another listener. The local
     * database hides the SQLite field.
     */
    fun syncFromFirebase () {
        val database = FirebaseDatabase.getInstance()
        val rootRef = database.reference
        Log.i("BUS_LUBLIN", "readRemoteValues")
        val myRef = rootRef.child("GTFS_NEW")

        val postListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Expects the node to be a map. Each entry is read through toString and then
                // parsed, and the dates use the same yyyyMMdd format that the preferences use.
                val mMap = snapshot.value as Map<*, *>

                agencyName = mMap["name"].toString()
                val startDateString = mMap["start_date"].toString()
                val endDateString = mMap["end_date"].toString()
                pendingRevision = Integer.parseInt(mMap["revision"].toString())
                dataSize = java.lang.Long.parseLong(mMap["size"].toString())
                val otpStartDateString = mMap["otp_start_date"].toString()
                val otpEndDateString = mMap["otp_end_date"].toString()

                pendingStartDate = DateUtils.parse(startDateString, "yyyyMMdd")
                pendingEndDate = DateUtils.parse(endDateString, "yyyyMMdd")
                otpStartDate = DateUtils.parse(otpStartDateString, "yyyyMMdd")
                otpEndDate = DateUtils.parse(otpEndDateString, "yyyyMMdd")
            }

            // A cancelled read only logs its code, and the fields keep their earlier values.
            override fun onCancelled(error: DatabaseError) {
                Log.i("BUS_LUBLIN", "onCancelled called " + error.code)
            }
        }
        myRef.addValueEventListener(postListener)
    }
}

/**
 * now, or when the GtfsDatabase singleton has a saved validity range and now's day lies outside it, the first day
 * in that range with now's weekday, at now's time of day (as TripPlannerSearchActivity moves its date).
 */
fun currentDateTimeUpdated(now: DateTime = DateTime()): DateTime {
    // Returns now unchanged when no instance exists yet or either saved date is missing.
    val db = GtfsDatabase.value ?: return now
    val start = LocalDate(db.savedStartDate ?: return now)
    val end = LocalDate(db.savedEndDate ?: return now)
    val day = now.toLocalDate()
    if (!day.isBefore(start) && !day.isAfter(end)) return now
    // floorMod keeps the offset between 0 and 6. If the range starts on a Wednesday (3) and now is
    // a Monday (1), floorMod(-2, 7) = 5, and Wednesday plus 5 days is a Monday.
    return start.plusDays(Math.floorMod(now.dayOfWeek - start.dayOfWeek, 7)).toDateTime(now.toLocalTime(), now.zone)
}
