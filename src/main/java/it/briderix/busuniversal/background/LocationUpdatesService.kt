/*
 * Follows a bus trip on Android. After startTrip receives the stop list, fused location fixes
 * arrive on the main looper, and each fix is broadcast locally. The distance to the current stop
 * then drives a two-phase state machine, approaching and then leaving, that advances the stop
 * index, speaks the next stop by text-to-speech and refreshes the notification. Clients bind
 * through LocalBinder. When the last client unbinds during an active trip, the service goes
 * foreground with the notification, and binding again takes it out of foreground. trip,
 * currentStopIndex, nearStop and lastDistance are shared by startTrip, stopLocationUpdates and the
 * location callback.
 */
package it.briderix.busuniversal.background

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import app.ui.data.ActiveTrip
import it.briderix.busuniversal.MyApplication
import it.briderix.busuniversal.model.Stop
import it.turutu.buslublin.R

import java.util.ArrayList
import java.util.Locale

class LocationUpdatesService : Service() {
    companion object {
        const val DEFAULT_FLAGS = 0
        const val PACKAGE_NAME = "com.example.busuniversal"
        private const val CHANNEL_ID = "channel_01"
        const val BROADCAST_ACTION = "$PACKAGE_NAME.broadcast"
        const val EXTRA_LOCATION = "$PACKAGE_NAME.location"
        private const val EXTRA_STARTED_FROM_NOTIFICATION = "$PACKAGE_NAME.started_from_notification"
        /**
         * Fixes are requested every 5000 ms and accepted as often as every 2500 ms.
         */
        private const val UPDATE_INTERVAL_MS: Long = 5000
        private const val FASTEST_INTERVAL_MS: Long = UPDATE_INTERVAL_MS / 2
        private const val NOTIFICATION_ID = 12345678
    }

    /**
     * Set by onConfigurationChanged and cleared by onBind and onRebind; while it is true, onUnbind
     * does not promote the service to foreground.
     */
    private var changingConfiguration = false
    private lateinit var mNotificationManager: NotificationManager
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private lateinit var mLocationCallback: LocationCallback
    private lateinit var mServiceHandler: Handler
    /**
     * false while approaching the current stop, true once within 40 m and waiting for the bus to
     * move away from it.
     */
    private var nearStop = false
    private var trip: ArrayList<Stop>? = null
    private lateinit var mTTS: TextToSpeech
    private val binder = LocalBinder()
    /**
     * -1 means no active trip; onUnbind and the location callback both test for it before touching
     * trip.
     */
    private var currentStopIndex = -1
    private var lastDistance = Float.MAX_VALUE
    inner class LocalBinder : Binder() { val service get() = this@LocationUpdatesService }
    /**
     * Needs trip set and currentStopIndex in range, which holds at both call sites: onUnbind
     * checks for -1, and the callback calls it only right after a bounds-checked advance.
     */
    private fun buildNotification() : Notification {
        val serviceIntent = Intent(this, LocationUpdatesService::class.java)

        val stop = trip!![currentStopIndex]
        val stopText = stop.name
        val title = MyApplication.getInstance().resources.getString(R.string.next_stop)
        val text = "$title $stopText"

        // onStartCommand reads this flag and treats the delivery as a request to end tracking.
        serviceIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true)
        // Tapping the notification stops following the trip.
        val stopIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentIntent(stopIntent)
            .setContentText(stopText)
            .setContentTitle(title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_notification)
            .setTicker(text).setWhen(System.currentTimeMillis())
        return builder.build()
    }
    /** Follows stops from startIndex: location updates start and the next stops are announced. */
    fun startTrip(stops: ArrayList<Stop>, startIndex: Int) {
        // Resets the phase state so leftovers from an earlier trip cannot trigger an early arrival
        // or departure.
        trip = stops
        currentStopIndex = startIndex
        nearStop = false
        lastDistance = Float.MAX_VALUE
        try {
            // Updates are delivered on the main looper, so the callback shares a thread with the
            // lifecycle methods and the fields need no locking.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper())
        } catch (unlikely: SecurityException) {
            Log.e("BUS_LUBLIN", "Lost location permission. Could not request updates. $unlikely")
        }
    }
    /**
     * Setting the index to -1 first keeps onUnbind from going foreground; if removeLocationUpdates
     * throws, trackingEnded and stopSelf are skipped.
     */
    fun stopLocationUpdates() {
        currentStopIndex = -1
        nearStop = false
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
            ActiveTrip.holder.get(this).trackingEnded()
            stopSelf()
        }
        catch (unlikely: SecurityException) {
            Log.e("BUS_LUBLIN", "Lost location permission. Could not remove updates. $unlikely")
        }
    }
    /**
     * A bound client is visible again, so the foreground notification is removed.
     */
    override fun onBind(intent: Intent?) : IBinder {
        stopForeground(true)
        changingConfiguration = false
        return binder
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        changingConfiguration = true
    }
    override fun onCreate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mLocationCallback = object : LocationCallback() {
            // Every fix is broadcast even without an active trip; the stop logic below runs only
            // for a valid index.
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                val location = locationResult!!.lastLocation
                val intent = Intent(BROADCAST_ACTION)
                intent.putExtra(EXTRA_LOCATION, location)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                // The index test comes first, so trip is dereferenced only when startTrip has run.
                if (currentStopIndex >= 0 && currentStopIndex < trip!!.size) {
                    val stop = trip!![currentStopIndex]
                    val location2 = Location("stopLocation")
                    location2.latitude = stop.latitude
                    location2.longitude = stop.longitude
                    val distance = location.distanceTo(location2)

                    // Example: after arriving, lastDistance is MAX. Fixes of 30, 35 and 70 m first
                    // set the baseline to 30, then do nothing (35 is farther but under 60), then
                    // advance to the next stop (70 > 30 and 70 > 60).
                    if (nearStop) {
                        if (distance > lastDistance) {
                            // The gap between the 40 m arrival radius and the 60 m departure
                            // radius keeps small GPS jitter near one radius from flipping the
                            // phase.
                            if (distance > 60) {
                                // No advance happens past the final stop; arriving there already
                                // ends tracking in the approach branch.
                                if (currentStopIndex < trip!!.size - 1) {
                                    currentStopIndex += 1
                                    val stopTo = trip!![currentStopIndex]
                                    val stopText = "Prossima fermata ${stopTo.name}"
                                    val am = (getSystemService(AUDIO_SERVICE) as AudioManager)
                                    // Transient ducking focus lowers other audio during the
                                    // announcement; the utterance listener abandons it when speech
                                    // ends or fails.
                                    am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                                    // An utterance ID is needed for the progress listener to
                                    // report onDone and onError for this announcement.
                                    val utteranceId = this@LocationUpdatesService.hashCode().toString() + ""
                                    // Example: "Prossima fermata P.za Roma" is matched in
                                    // lowercase and then replaced case-insensitively, giving
                                    // "Prossima fermata piazza Roma" for the Italian voice.
                                    val abbrevs =
                                        listOf("p.za", "p.ta", "c.so", "l.go")
                                    val abbrevsExp =
                                        listOf("piazza", "porta", "corso", "largo")
                                    var stopTextTTS = stopText
                                    //use contains to avoid dots problem while matching
                                    abbrevs.forEach {
                                        // The two lists are parallel, so the position of the
                                        // abbreviation selects its expansion.
                                        val realIndex = abbrevs.indexOf(it)

                                        if (stopText.lowercase(Locale.getDefault()).contains(it)) {
                                            stopTextTTS = stopTextTTS.replace(it, abbrevsExp[realIndex], true)
                                        }
                                    }

                                    // QUEUE_FLUSH cuts off any announcement still playing, so only
                                    // the latest stop is spoken.
                                    mTTS.speak(
                                        stopTextTTS,
                                        TextToSpeech.QUEUE_FLUSH,
                                        null,
                                        utteranceId
                                    )
                                    // refresh the notification only while running in the foreground
                                    var running = false;
                                    val manager =
                                        getSystemService(ACTIVITY_SERVICE) as ActivityManager
                                    // The service scans the running services for its own class to
                                    // learn whether it is currently in foreground.
                                    for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                                        if (LocationUpdatesService::class.java.name == service.service.className && service.foreground) {
                                            running = true
                                            break
                                        }
                                    }
                                    if (running)
                                        // Notifying with the foreground ID replaces the ongoing
                                        // notification in place.
                                        mNotificationManager.notify(
                                            NOTIFICATION_ID,
                                            buildNotification()
                                        )
                                }
                                //in ogni caso lo imposto
                                nearStop = false
                                // Zero makes the next approach-phase fix fail the closer test, so
                                // that fix seeds lastDistance as the new baseline.
                                lastDistance = 0F
                            }
                        } else {
                            lastDistance = distance
                        }
                    }
                    else {
                        if (distance < lastDistance) {
                            if (distance < 40) {
                                // Reaching the final stop ends tracking; the phase is still
                                // switched below, but no more fixes will arrive.
                                if (currentStopIndex >= trip!!.size - 1) {
                                    stopLocationUpdates()
                                }
                                nearStop = true
                                // MAX lets the first fix in the leaving phase become the baseline
                                // that later fixes are compared against.
                                lastDistance = Float.MAX_VALUE
                            }
                        }
                        else {
                            lastDistance = distance
                        }
                    }
                }
            }
        }
        // Initialisation is asynchronous; Italian is selected only on success, and a missing or
        // unsupported language is only logged.
        mTTS = TextToSpeech(
            MyApplication.getInstance()
        ) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = mTTS.setLanguage(Locale.ITALIAN)
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.i("BUS_LUBLIN", "Language not supported")
                } else {
                    Log.i("BUS_LUBLIN", "TTS is ready")
                }
            }
        }
        mTTS.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {

            }

            override fun onDone(utteranceId: String?) {
                val am = (getSystemService(AUDIO_SERVICE) as AudioManager)
                am.abandonAudioFocus(null)
            }

            override fun onError(utteranceId: String?) {
                (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocus(null)
            }
        })
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = UPDATE_INTERVAL_MS
        mLocationRequest.fastestInterval = FASTEST_INTERVAL_MS
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        try {
            // Only a failure of this last-location query is acted on, by logging it.
            mFusedLocationClient.lastLocation.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("BUS_LUBLIN", "Failed to get location.")
                }
            }
        }
        catch(unlikely: SecurityException) {
            Log.e("BUS_LUBLIN", "Lost location permission." + unlikely)
        }
        // This thread's looper is quit in onDestroy; location updates use the main looper, not
        // this handler.
        val handlerThread = HandlerThread("BUS_LUBLIN")
        handlerThread.start()
        mServiceHandler = Handler(handlerThread.looper)
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O, and notifications posted there need
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val mChannel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            mNotificationManager.createNotificationChannel(mChannel)
        }
    }
    override fun onDestroy() {
        mServiceHandler.removeCallbacksAndMessages(null)
        mServiceHandler.looper.quit()
        // Releases the text-to-speech engine created in onCreate.
        mTTS.shutdown()
    }
    override fun onRebind(intent: Intent?) {
        // Same as onBind: a returning client takes the service out of foreground.
        stopForeground(true)
        changingConfiguration = false
        super.onRebind(intent)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("BUS_LUBLIN", "Service started")
        val startedFromNotification = intent?.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false)
        if (startedFromNotification == true) {
            stopLocationUpdates()
            stopSelf()
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it.
        return START_NOT_STICKY
    }
    /**
     * Returning true makes the system call onRebind rather than onBind for later clients.
     */
    override fun onUnbind(intent: Intent?) = if (!changingConfiguration && currentStopIndex != -1) {
        startForeground(NOTIFICATION_ID, buildNotification())
        true
    } else true
}
