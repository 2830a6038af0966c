package com.zenvebex.proximity.manager

import android.content.Context

/**
 * Singleton class providing access to managers
 */
internal object Factory {
    /**
     * Each instance is created on first request and then reused. Every getter checks and creates
     * under the Factory class lock, so concurrent first calls build a single instance.
     */
    private var advManager: AdvManager? = null
    private var beaconareaManager: BeaconareaManager? = null
    private var beaconsManager: BeaconsManager? = null
    private var consentManager: ConsentManager? = null
    private var geofenceManager: GeofenceManager? = null
    private var preferenceManager: PreferenceManager? = null
    private var lifecycleManager: LifecycleManager? = null
    private var placesManager: PlacesManager? = null
    private var storageManager: StorageManager? = null
    private var tracesManager: TracesManager? = null
    private var wifinetworkManager: WifinetworkManager? = null

    @JvmStatic
    fun getAdvManager(context: Context) = synchronized(Factory::class.java) {
        // The application context is passed so a cached manager never retains an Activity.
        advManager ?: AdvManagerImpl(context.applicationContext).also { advManager = it }
    }

    @JvmStatic
    fun getBeaconareaManager(context: Context) = synchronized(Factory::class.java) {
        beaconareaManager ?: BeaconareaManagerImpl.create(context.applicationContext).also { beaconareaManager = it }
    }

    @JvmStatic
    fun getBeaconsManager(context: Context) = synchronized(Factory::class.java) {
        beaconsManager ?: BeaconsManagerImpl.create(context.applicationContext).also { beaconsManager = it }
    }

    @JvmStatic
    fun getConsentManager(context: Context) = synchronized(Factory::class.java) {
        // The consent manager registers itself with shared preferences when constructed. Because
        // preferences hold that listener weakly, this reference is what keeps it receiving
        // changes.
        consentManager ?: ConsentManagerImpl(context.applicationContext).also { consentManager = it }
    }

    @JvmStatic
    fun getGeofenceManager(context: Context) = synchronized(Factory::class.java) {
        geofenceManager ?: GeofenceManagerImpl(context.applicationContext).also { geofenceManager = it }
    }

    @JvmStatic
    fun getLibraryPreferences(context: Context) = synchronized(Factory::class.java) {
        preferenceManager ?: PreferenceManagerImpl(context).also { preferenceManager = it }
    }

    @JvmStatic
    fun getLifecycleManager() = synchronized(Factory::class.java) {
        // The lifecycle manager is built without a context, so this getter takes none.
        lifecycleManager ?: LifecycleManagerImpl().also { lifecycleManager = it }
    }

    @JvmStatic
    fun getPlacesManager(context: Context) = synchronized(Factory::class.java) {
        placesManager ?: PlacesManagerImpl.create(context.applicationContext).also { placesManager = it }
    }

    @JvmStatic
    fun getStorageManager(context: Context) = synchronized(Factory::class.java) {
        storageManager ?: StorageManagerImpl(context.applicationContext).also { storageManager = it }
    }

    @JvmStatic
    fun getTracesManager(context: Context) = synchronized(Factory::class.java) {
        tracesManager ?: TracesManagerImpl(context.applicationContext).also { tracesManager = it }
    }

    @JvmStatic
    fun getWifiManager(context: Context) = synchronized(Factory::class.java) {
        wifinetworkManager ?: WifinetworkManagerImpl(context.applicationContext).also { wifinetworkManager = it }
    }

    /** Provide an `AdvManager` implementation. Pass `null` to reset */
    @JvmStatic
    fun setAdvManager(advManager: AdvManager?) {
        // After passing null, the next getter call builds a fresh default instance.
        this.advManager = advManager
    }

    /** Provide a `BeaconareaManager` implementation. The helper default is provided by `getBeaconareaManager` */
    @JvmStatic
    fun setBeaconareaManager(beaconareaManager: BeaconareaManager?) {
        this.beaconareaManager = beaconareaManager
    }

    /** Provide a `BeaconsManager` implementation. The helper default is provided by `getBeaconsManager` */
    @JvmStatic
    fun setBeaconsManager(beaconsManager: BeaconsManager?) {
        this.beaconsManager = beaconsManager
    }

    /** Provide a `ConsentManager` implementation. The helper default is provided by `getConsentManager` */
    @JvmStatic
    fun setConsentManager(consentManager: ConsentManager?) {
        this.consentManager = consentManager
    }

    /** Provide a `GeofenceManager` implementation. The helper default is provided by `getGeofenceManager` */
    @JvmStatic
    fun setGeofenceManager(geofenceManager: GeofenceManager?) {
        this.geofenceManager = geofenceManager
    }

    /** Provide a `PreferenceManager` implementation. The helper default is provided by `getLibraryPreferences` */
    @JvmStatic
    fun setLibraryPreferences(preferences: PreferenceManager?) {
        preferenceManager = preferences
    }

    /** Provide a `LifecycleManager` implementation. The helper default is provided by `getLifecycleManager` */
    @JvmStatic
    fun setLifecycleManager(lifecycleManager: LifecycleManager) {
        // The parameter is non-null, so unlike the other setters this one cannot reset to the
        // default.
        Factory.lifecycleManager = lifecycleManager
    }

    /** Provide a `PlacesManager` implementation. The helper default is provided by `getPlacesManager` */
    @JvmStatic
    fun setPlacesManager(placesManager: PlacesManager?) {
        this.placesManager = placesManager
    }

    /** Provide a `StorageManager` implementation. The helper default is provided by `getStorageManager` */
    @JvmStatic
    fun setStorageManager(storageManager: StorageManager?) {
        this.storageManager = storageManager
    }

    /** Provide a `TracesManager` implementation. The helper default is provided by `getTracesManager` */
    @JvmStatic
    fun setTracesManager(tracesManager: TracesManager?) {
        this.tracesManager = tracesManager
    }

    /** Provide a `WifinetworkManager` implementation. The helper default is provided by `getWifiManager` */
    @JvmStatic
    fun setWifinetworkManager(wifinetworkManager: WifinetworkManager?) {
        this.wifinetworkManager = wifinetworkManager
    }
}
