/*
 * Receives a route list, attaches trip ids looked up by route id in routesRef, and posts the
 * result to the main thread through UpdateStopsAdapterRunnable together with this callback. Null
 * or empty lists are ignored.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import it.briderix.busuniversal.model.Route
import kotlin.jvm.internal.Ref

class RouteNamesCallback(
    @JvmField val fragment: TimesFragment,
    val routesRef: HashMap<String, String?>,
) : ((ArrayList<Route>?) -> Unit) {

    override fun invoke(routes: ArrayList<Route>?) {
        if (routes == null) {
            return
        }
        if (routes.size > 0) {
            @Suppress("UNCHECKED_CAST")
            val freezedRoutes = routes.clone() as ArrayList<Route>
            for ((i, r) in routes.withIndex()) {
                val tripId = routesRef[r.id]
                if (tripId != null) {
                    freezedRoutes[i].tripId = tripId
                }
            }
            Handler(Looper.getMainLooper()).post(UpdateStopsAdapterRunnable(this, Ref.ObjectRef<ArrayList<Route>>().also { it.element = freezedRoutes }))
        }
    }
}
