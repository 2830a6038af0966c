/*
 * Fetches the departures for one stop from a remote schedules service over HTTP, parses the XML
 * reply into lists of minutes-to-departure grouped by route name, and passes them to a completion
 * callback. A stored "AgeValue" preference is required and is sent as a request header. Without
 * it, the completion gets null at once. When navigateToTripId is set, each route name is resolved
 * on its own RouteLookupThread against the GTFS database. The response thread then blocks on a
 * shared lock until every lookup reports, and returns the routes sorted. Otherwise, bare Route
 * objects holding only the name and times are returned.
 */
package app.ui

import android.content.Context
import app.ui.data.DateUtils
import app.ui.data.GtfsDatabase
import app.ui.data.RouteLookupThread
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import it.briderix.busuniversal.MyApplication
import it.briderix.busuniversal.model.Route
import it.briderix.busuniversal.model.RouteTime
import it.briderix.busuniversal.model.Stop
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

class RouteFetcher : ListHolder() {

    fun fetchRoutes(
        stop: Stop,
        navigateToTripId: Boolean,
        completion: (ArrayList<Route>?) -> Unit,
    ) {
        val preferences = MyApplication.getInstance()
            .getSharedPreferences("config.sava", Context.MODE_PRIVATE)
        // Int.MAX_VALUE is the default for a missing key, so a stored value equal to it is also
        // treated as missing.
        val age: Int = preferences.getInt("AgeValue", Int.MAX_VALUE)
        if (age == Int.MAX_VALUE) {
            // no stored age value
            completion(null)
            return
        }

        // The base comes from schedulesUrl(), so a system property can redirect requests. The
        // stop's busStopId is the only query parameter.
        val apiUrl =
            "${schedulesUrl()}/GetTimeTableReal?nBusStopId=${stop.busStopId}"

        try {
            Fuel.get(apiUrl)
                .header(
                    "User-Agent" to "myBusOnline",
                    "Accept" to "*/*",
                    "Age" to age
                ).responseString {
                    // Request and response objects are ignored. Only the Result decides between
                    // returning null and parsing the body.
                    _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            completion(null)
                        }
                        is Result.Success -> {
                            val xmlString = result.value
                            val routes: HashMap<String, java.util.ArrayList<RouteTime>> = HashMap()
                            val input = InputSource(StringReader(xmlString))
                            val doc = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder().parse(input)
                            doc.documentElement.normalize()
                            // Only the first Departures element is read. Each D element inside it
                            // is one departure, with the route name in r, a mode in m and a value
                            // in v.
                            val firstElement = doc.getElementsByTagName("Departures").item(0) as Element
                            val elements = firstElement.getElementsByTagName("D")
                            for (i in 0 until elements.length) {
                                val item = elements.item(i) as Element
                                val routeName = item.getAttribute("r")
                                val departureMode = item.getAttribute("m")
                                val departureValue = item.getAttribute("v")
                                // Int.MIN_VALUE stays for any mode other than "1", "2" or "3", so
                                // that departure fails the non-negative check below and is
                                // dropped.
                                var minutesToLeave = Int.MIN_VALUE
                                var realTime = false
                                when (departureMode) {
                                    "1" -> {
                                        // Mode "1" is taken as zero minutes and flagged as real
                                        // time.
                                        minutesToLeave = 0
                                        realTime = true
                                    }
                                    "2" -> {
                                        // Mode "2" keeps the first run of digits in the value, so
                                        // "12 min" gives 12. A value with no digits gives -1,
                                        // which is later dropped.
                                        val regex = "[0-9]+".toRegex()
                                        val matchResult = regex.find(departureValue)
                                        val matchedDigitsOnly = matchResult?.value
                                        minutesToLeave = matchedDigitsOnly?.toInt() ?: -1
                                        realTime = true
                                    }
                                    "3" -> {
                                        // Mode "3" gets its minutes from DateUtils.minutesUntil,
                                        // and realTime stays false.
                                        minutesToLeave = DateUtils.minutesUntil(departureValue)
                                    }
                                }
                                // Only non-negative minutes are kept. Times for the same route
                                // name are appended in document order, and the first one creates
                                // that name's list.
                                if (minutesToLeave >= 0) {
                                    val routeTimes = routes[routeName]
                                    if (routeTimes != null) {
                                        routeTimes.add(RouteTime(minutesToLeave, realTime))
                                    } else {
                                        routes[routeName] = arrayListOf(RouteTime(minutesToLeave, realTime))
                                    }
                                }
                            }
                            if (navigateToTripId) {
                                val localStopId = stop.id
                                val r: HashMap<String, java.util.ArrayList<RouteTime>> = routes
                                val arrayLock = java.lang.Object()
                                // There is one pending lookup per distinct route name. Each
                                // callback decrements this count under arrayLock, and the waiter
                                // below sleeps until it reaches zero.
                                var resultsCountTracking = routes.keys.size
                                val finalList = java.util.ArrayList<Route>()
                                val database: GtfsDatabase = GtfsDatabase.get(
                                    MyApplication.getInstance()
                                )
                                for (r2 in r.keys) {
                                    // Runs on a lookup thread. A null route still decrements the
                                    // counter and notifies the waiter, but adds nothing to
                                    // finalList, so unresolved names are simply missing from the
                                    // result.
                                    val routeLoadCallback: (Route?) -> Unit = object: (Route?) -> Unit {
                                        override fun invoke(route: Route?) {
                                            // locking in case many tasks attempt
                                            // updating the returned list in parallel
                                            synchronized(arrayLock) {
                                                if (route != null) {
                                                    // The resolved route receives every departure time
                                                    // collected for its name r2.
                                                    finalList.add(route.also { it.times.addAll(r[r2]!!) })
                                                }
                                                resultsCountTracking--
                                                arrayLock.notify()
                                            }
                                        }
                                    }
                                    val routeLookupThread = RouteLookupThread(
                                        database,
                                        routeLoadCallback,
                                        localStopId,
                                        r2
                                    )
                                    routeLookupThread.start()
                                }
                                // wait until every route lookup has reported back
                                synchronized(arrayLock) {
                                    // The counter is checked again after each wake-up, because
                                    // notify fires once per finished lookup. With no route names
                                    // the count starts at zero, and an empty list is returned
                                    // without waiting.
                                    while (resultsCountTracking > 0) {
                                        arrayLock.wait()
                                    }
                                    // Ordered by shortname, with longname breaking ties.
                                    val resultsSorted = finalList.sortedWith(
                                        compareBy<Route>({ it.shortname }, { it.longname })
                                    )
                                    completion(ArrayList(resultsSorted))
                                }
                            } else {
                                // Without database lookups, each Route carries only the route name
                                // in its third argument and the collected times. The order follows
                                // HashMap iteration, so it is unspecified.
                                val list = java.util.ArrayList<Route>()
                                for (r in routes.keys) {
                                    val route = routes[r]
                                    list.add(
                                        Route(
                                            "", "", r, "", "3", "",
                                            route!!, null
                                        )
                                    )
                                }
                                completion(list)
                            }
                        }
                    }
                }
        } catch (e: RuntimeException) {
            // A RuntimeException raised while building or starting the request also yields null.
            completion(null)
        }
    }


    companion object {
        /** The schedules service (setting busuniversal.schedules.url, default the real service). */
        @JvmStatic
        fun schedulesUrl(): String =
            System.getProperty("busuniversal.schedules.url", "http://sip.ztm.lublin.eu/AndroidService/SchedulesService.svc")
    }
}
