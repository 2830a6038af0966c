/*
 * Declares the manager interfaces and their internal implementations. Only tracing does any work:
 * it logs each consent string and appends it to an in-memory list.
 */
package com.zenvebex.proximity.manager

import android.content.Context
import com.zenvebex.proximity.util.Logger

/** The managers Factory hands out beside ConsentManager; only tracing has a called member. */
interface TracesManager {
    fun traceConsentString(consentString: String)
}

/** Records each traced consent string, newest last. */
internal class TracesManagerImpl(context: Context) : TracesManager {
    /**
     * Grows by one per traceConsentString call; it lives only as long as this instance and is not
     * persisted.
     */
    val consentStrings = mutableListOf<String>()

    override fun traceConsentString(consentString: String) {
        // The log line leaves out the string itself; the value goes only into the list.
        Logger.i("Consent string traced")
        consentStrings.add(consentString)
    }
}

/**
 * These interfaces declare no members, so their implementations below need no bodies.
 */
interface AdvManager
interface BeaconareaManager
interface BeaconsManager
interface GeofenceManager
interface PreferenceManager
interface LifecycleManager
interface PlacesManager
interface StorageManager
interface WifinetworkManager

internal class AdvManagerImpl(context: Context) : AdvManager
internal class GeofenceManagerImpl(context: Context) : GeofenceManager
internal class PreferenceManagerImpl(context: Context) : PreferenceManager
internal class LifecycleManagerImpl : LifecycleManager
internal class StorageManagerImpl(context: Context) : StorageManager
internal class WifinetworkManagerImpl(context: Context) : WifinetworkManager

/**
 * This manager and the two below can be built only through create, which forwards the context to
 * the private constructor.
 */
internal class BeaconareaManagerImpl private constructor(context: Context) : BeaconareaManager {
    companion object {
        fun create(context: Context) = BeaconareaManagerImpl(context)
    }
}

internal class BeaconsManagerImpl private constructor(context: Context) : BeaconsManager {
    companion object {
        fun create(context: Context) = BeaconsManagerImpl(context)
    }
}

internal class PlacesManagerImpl private constructor(context: Context) : PlacesManager {
    companion object {
        fun create(context: Context) = PlacesManagerImpl(context)
    }
}
