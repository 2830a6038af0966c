/*
 * Wraps one fused location client for the app. fetchLastLocation and startUpdates both feed
 * lastLocation, and startUpdates also forwards each fix to whichever onLocationUpdate is set at
 * delivery time. Updates are removed by passing locationCallback to fusedLocationClient.
 */
package app.ui.data

import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import app.ui.SingletonHolder
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * The device location for the screens, one per app (LocationHolder.get(ctx)): the last known
 * location, one-off fetches and continuous updates through the fused location client.
 */
class LocationHolder private constructor(context: Context) {
    /**
     * The application context is kept when there is one, since the instance lives as long as the
     * app.
     */
    companion object : SingletonHolder<LocationHolder, Context>({ LocationHolder(it.applicationContext ?: it) }) {
        @JvmField val holder = this
        // Updates are asked for every 5000 ms and accepted as often as every 2500 ms.
        private const val UPDATE_INTERVAL_MS: Long = 5000
    }

    /** The newest location seen (fetched or updated); null until one arrives. */
    @Volatile var lastLocation: Location? = null
    /** Called on the main thread with every location startUpdates() receives. */
    var onLocationUpdate: ((Location) -> Unit)? = null
    val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    /** The callback startUpdates() registered; null until then. */
    var locationCallback: LocationCallback? = null

    /** Asks for the last known location; callback gets it, or null when there is none or it fails. */
    fun fetchLastLocation(callback: (Location?) -> Unit) {
        fusedLocationClient.lastLocation.addOnCompleteListener { task ->
            val location = if (task.isSuccessful) task.result else null
            // A null result keeps the older lastLocation.
            if (location != null) lastLocation = location
            callback(location)
        }
    }

    /** Registers callback for location updates on the main looper; without permission nothing comes. */
    fun requestLocation(callback: LocationCallback) {
        val request = LocationRequest.create().setInterval(UPDATE_INTERVAL_MS).setFastestInterval(UPDATE_INTERVAL_MS / 2)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        // A refused request is only logged; the caller is not told.
        fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener { Log.w("BUS_LUBLIN", "Location updates refused: $it") }
    }

    /** Starts continuous updates: each one is stored as lastLocation and handed to onLocationUpdate. */
    fun startUpdates() {
        // The callback is made once and reused, so repeated calls register the same object, and
        // onLocationUpdate is read at each delivery rather than at registration.
        val callback = locationCallback ?: object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result with no location is dropped.
                val location = result.lastLocation ?: return
                lastLocation = location
                onLocationUpdate?.invoke(location)
            }
        }.also { locationCallback = it }
        requestLocation(callback)
    }
}
