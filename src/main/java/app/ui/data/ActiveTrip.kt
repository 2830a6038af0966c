/*
 * Drives LocationUpdatesService through one connection. startLocationService cuts the held trip
 * down to a slice. It then either hands the slice to a connected service or parks it in pending,
 * starts the service and binds, and the connection delivers pending once it connects. Screens call
 * bind and unbind as they show and hide the trip, and trackingEnded clears every flag and unbinds.
 */
package app.ui.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.ui.SingletonHolder
import it.briderix.busuniversal.background.LocationUpdatesService
import it.briderix.busuniversal.model.Route
import it.briderix.busuniversal.model.Stop

/**
 * The trip whose stops are announced, one per app (ActiveTrip.get(ctx)). It starts and binds
 * LocationUpdatesService and hands it the stops to follow and the index to start from.
 */
class ActiveTrip private constructor(private val context: Context) {
    /**
     * Holds the application context when there is one, since this instance outlives any screen
     * that asks for it.
     */
    companion object : SingletonHolder<ActiveTrip, Context>({ ActiveTrip(it.applicationContext ?: it) }) {
        @JvmField val holder = this
    }

    /** True while a trip is followed. */
    @JvmField var active = false
    @JvmField var stops: ArrayList<Stop>? = null
    @JvmField var route: Route? = null
    var announcing = false
    /** The bound service; null until the binding connects. */
    var locationService: LocationUpdatesService? = null
    private var bound = false
    /**
     * Each call made without a bound service overwrites it, so only the newest slice and start
     * index wait for the connection.
     */
    private var pending: Pair<ArrayList<Stop>, Int>? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as LocationUpdatesService.LocalBinder).service
            locationService = service
            // Delivered once and then cleared, so a later reconnection does not restart an old
            // slice.
            pending?.let { service.startTrip(it.first, it.second) }
            pending = null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            locationService = null
            // Clearing bound lets the next bind() bind again.
            bound = false
        }
    }

    /** Follows stops of route from index (the first stop when index is -1) to the last stop. */
    fun announce(index: Int, route: Route, stops: ArrayList<Stop>) {
        this.route = route
        this.stops = stops
        // Announcing always runs to the last stop of the given list.
        startLocationService(index, stops.last())
    }

    /** Follows the held trip from index up to stop; nothing happens when stop is not on it. */
    fun startLocationService(index: Int, stop: Stop) {
        val trip = stops ?: return
        val end = trip.indexOf(stop)
        if (end < 0) return
        // Example: with 10 stops and the stop at index 6, part holds stops 0 to 6; index -1 gives
        // start 0, and index 8 gives start 6.
        val part = ArrayList(trip.subList(0, end + 1))
        val start = index.coerceIn(0, end)
        active = true
        announcing = true
        val service = locationService
        if (service != null) {
            service.startTrip(part, start)
            return
        }
        pending = Pair(part, start)
        // Started as well as bound, so it keeps following the trip while no screen is bound.
        context.startService(Intent(context, LocationUpdatesService::class.java))
        bind()
    }

    /** A screen shows the trip: bind the service (it leaves the foreground) while a trip is followed. */
    fun bind() {
        if (active && !bound) {
            // bound keeps bindService's result, so a bind that fails leaves it false and the next
            // bind() tries again.
            bound = context.bindService(Intent(context, LocationUpdatesService::class.java), connection, Context.BIND_AUTO_CREATE)
        }
    }

    /** No screen shows the trip: unbind, so the service goes on in the foreground with its notification. */
    fun unbind() {
        if (bound) {
            bound = false
            context.unbindService(connection)
        }
    }

    /** Stops following the trip. */
    fun cancelAnnounce() {
        // Without a bound service, trackingEnded runs at once and resets the state.
        locationService?.stopLocationUpdates() ?: trackingEnded()
    }

    /** The service stopped following (cancelled or the last stop reached). */
    fun trackingEnded() {
        pending = null
        active = false
        announcing = false
        locationService = null
        unbind()
    }
}
