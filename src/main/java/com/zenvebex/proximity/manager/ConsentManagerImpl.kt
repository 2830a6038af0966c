/*
 * Decides whether tracking, advertising, advanced tracking and monitoring are allowed by reading
 * consent data from the app's default SharedPreferences. Three key sets from ConsentStrings are
 * read: v2 first, then v1, then manual, and the first one whose key is present decides. The
 * `enabled` flag gates the GDPR check and change handling. When it is off, every is…Allowed method
 * returns true and preference changes are ignored. When it is on, a change to a watched key
 * schedules `statusUpdater` on the main thread. After a 500 ms debounce it traces the CMP consent
 * string and calls every registered ConsentStatusListener.
 */
package com.zenvebex.proximity.manager

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.zenvebex.proximity.cmp.ConsentStrings
import com.zenvebex.proximity.cmp.getConsent
import com.zenvebex.proximity.manager.Factory.getTracesManager
import com.zenvebex.proximity.util.KotlinUtils
import com.zenvebex.proximity.util.Logger

internal class ConsentManagerImpl(context: Context) : ConsentManager, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The application context is kept because Factory caches this instance for the life of the
     * process.
     */
    private val context = context.applicationContext
    /**
     * Starts false, so isSubjectToGDPR returns false and every permission check passes until
     * setEnabled(true) is called.
     */
    private var enabled = false
    private val listeners = mutableListOf<ConsentStatusListener>()
    /**
     * Bound to the main looper, so statusUpdater and every listener callback run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both the CMP keys that are read and the manual keys that this class writes live in this one
     * preference file.
     */
    private val preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context)

    init {
        // Migrate old way of storing vendor information
        migrateLegacyVendorConsent("com.zenvebex.proximity.consent.vendor.568", 568)
        // Each legacy key held an int where 1 meant consent. It is converted into the manual
        // vendor string and then deleted, so the migration runs at most once.
        migrateLegacyVendorConsent("com.zenvebex.proximity.consent.vendor.429", 429)

        // Registered after the migration, so the migration's own writes do not schedule a status
        // update.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    /** @return The consent string from the CMP */
    private fun readConsentString() = with(ConsentStrings) {
        // An empty result is returned when neither key exists, and statusUpdater then skips
        // tracing.
        if (preferences.contains(v2.consentString)) {
            KotlinUtils.getStringOrEmpty(preferences, v2.consentString)
        } else if (preferences.contains(v1.consentString)) {
            KotlinUtils.getStringOrEmpty(preferences, v1.consentString)
        } else {
            ""
        }
    }

    /** @return `true` if user has given AdvancedTracking consent */
    private fun hasAdvancedTrackingConsent() = with(ConsentStrings) {
        if (preferences.contains(v2.purposeConsents)) {
            val consent = preferences.getConsent(v2)
            // Bit strings are indexed from 0 by character. For example, purpose consents of
            // "1010001001" pass this check because positions 0, 2, 6 and 9 are '1'. A string
            // shorter than 10 characters fails, since getOrNull returns null.
            consent.purposeConsents.areBitsSet(0, 2, 6, 9) &&
                    consent.specialFeaturesOptIns.isBitSet(1) &&
                    consent.customPurposeConsents.isBitSet(1)
        } else if (preferences.contains(v1.purposeConsents)) {
            // The v1 format needs the first five characters to all be '1'. "11110" fails at index
            // 4.
            preferences.getConsent(v1).purposeConsents.areBitsInRangeSet(0..4)
        } else if (preferences.contains(manual.purposeConsents)) {
            // setManualVendorConsent always writes "1" here, so manual consent passes once any
            // manual vendor value has been stored.
            preferences.getConsent(manual).purposeConsents.isBitSet(0)
        } else {
            false
        }
    }

    /** @return `true` if user has given Advertising consent */
    private fun hasAdvertisingConsent() = with(ConsentStrings) {
        if (preferences.contains(v2.purposeConsents)) {
            val consent = preferences.getConsent(v2)
            // Requires positions 0 to 3 and position 6 in purposes, plus the first special feature
            // and the first custom purpose.
            consent.purposeConsents.areBitsInRangeSet(0..3) &&
                    consent.purposeConsents.isBitSet(6) &&
                    consent.specialFeaturesOptIns.isBitSet(0) &&
                    consent.customPurposeConsents.isBitSet(0)
        } else if (preferences.contains(v1.purposeConsents)) {
            preferences.getConsent(v1).purposeConsents.areBitsInRangeSet(0..4)
        } else if (preferences.contains(manual.purposeConsents)) {
            preferences.getConsent(manual).purposeConsents.isBitSet(0)
        } else {
            false
        }
    }

    /** @return `true` if user has given Tracking consent */
    private fun hasTrackingConsent() = with(ConsentStrings) {
        if (preferences.contains(v2.purposeConsents)) {
            // Reads the raw v2 purpose string directly rather than through getConsent, and only
            // its first character matters.
            KotlinUtils.getStringOrEmpty(preferences, v2.purposeConsents).isBitSet(0)
        } else if (preferences.contains(v1.purposeConsents)) {
            KotlinUtils.getStringOrEmpty(preferences, v1.purposeConsents).areBitsInRangeSet(0..4)
        } else if (preferences.contains(manual.purposeConsents)) {
            preferences.getConsent(manual).purposeConsents.isBitSet(0)
        } else {
            false
        }
    }

    /** @return `true` if user has given Monitoring consent */
    private fun hasMonitoringConsent() = with(ConsentStrings) {
        if (preferences.contains(v2.purposeConsents)) {
            val consent = preferences.getConsent(v2)
            consent.purposeConsents.isBitSet(0) &&
                    consent.purposeConsents.isBitSet(2) &&
                    consent.specialFeaturesOptIns.isBitSet(0)
        } else if (preferences.contains(v1.purposeConsents)) {
            preferences.getConsent(v1).purposeConsents.areBitsInRangeSet(0..4)
        } else if (preferences.contains(manual.purposeConsents)) {
            preferences.getConsent(manual).purposeConsents.isBitSet(0)
        } else {
            false
        }
    }

    override fun addConsentStatusListener(consentStatusListener: ConsentStatusListener) {
        // Locked because statusUpdater iterates the same list on the main thread. Adding the same
        // listener twice has no effect.
        synchronized(listeners) {
            if (listeners.contains(consentStatusListener).not()) {
                listeners.add(consentStatusListener)
            }
        }
    }

    /**
     * Outside GDPR everything is allowed. Otherwise both vendor 568's consent and the purpose bits
     * are needed.
     */
    override fun isAdvancedTrackingAllowed() =
            !isSubjectToGDPR() || (isVendorConsentGiven(568) && hasAdvancedTrackingConsent())

    override fun isAdvertisingAllowed() =
            !isSubjectToGDPR() || (isVendorConsentGiven(568) && hasAdvertisingConsent())

    override fun isEnabled() = enabled

    /**
     * && binds tighter than ||, so this is grouped the same way as the parenthesised checks above.
     */
    override fun isMonitoringAllowed() = !isSubjectToGDPR() || isVendorConsentGiven(568) && hasMonitoringConsent()

    override fun isSubjectToGDPR() =
        enabled && with(ConsentStrings) {
            // A stored value of the wrong type makes the getter throw, which lands in the catch
            // below.
            try {
                if (preferences.contains(v2.gdprApplies)) {
                    // v2 and manual store an int, while v1 stores a string where only "0" means
                    // GDPR does not apply.
                    preferences.getInt(v2.gdprApplies, 0) != 0
                } else if (preferences.contains(v1.gdprApplies)) {
                    preferences.getString(v1.gdprApplies, "") != "0"
                } else if (preferences.contains(manual.gdprApplies)) {
                    preferences.getInt(manual.gdprApplies, 0) != 0
                } else {
                    // Conservative approach
                    true
                }
            } catch (e: Exception) {
                // Unreadable values are treated as subject to GDPR
                true
            }
        }

    override fun isTrackingAllowed() = !isSubjectToGDPR() || isVendorConsentGiven(568) && hasTrackingConsent()

    override fun isVendorConsentGiven(vendorId: Int) = with(ConsentStrings) {
        if (preferences.contains(v2.vendorConsents)) {
            // Vendor ids are 1-based. Vendor 568 is the character at index 567. An id of 0 or
            // less, or a string that is too short, gives null and so false.
            KotlinUtils.getNonNullString(preferences, v2.vendorConsents, "").getOrNull(vendorId - 1) == '1'
        } else if (preferences.contains(v1.vendorConsents)) {
            KotlinUtils.getNonNullString(preferences, v1.vendorConsents, "").getOrNull(vendorId - 1) == '1'
        } else if (preferences.contains(manual.vendorConsents)) {
            KotlinUtils.getNonNullString(preferences, manual.vendorConsents, "").getOrNull(vendorId - 1) == '1'
        } else {
            false
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (enabled) {
            with(ConsentStrings) {
                // The manual purpose key is excluded because setManualVendorConsent writes it
                // together with the manual vendor key, which already triggers the update.
                if (key != manual.purposeConsents && (key == manual.gdprApplies ||
                                key == manual.vendorConsents ||
                                key == v1.gdprApplies ||
                                key == v1.purposeConsents ||
                                key == v1.vendorConsents ||
                                key == v2.gdprApplies ||
                                key == v2.purposeConsents ||
                                key == v2.vendorConsents ||
                            key == v2.specialFeaturesOptIns)) {

                    // Debounce consecutive changes into a single update
                    handler.removeCallbacks(statusUpdater)
                    // Each change cancels the pending run and reschedules it, so a burst of writes
                    // gives one update 500 ms after the last write.
                    handler.postDelayed(statusUpdater, 500)
                }
            }
        }
    }

    override fun removeConsentStatusListener(consentStatusListener: ConsentStatusListener) {
        synchronized(listeners) {
            listeners.remove(consentStatusListener)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // Changes made while disabled are not replayed when the flag is turned back on.
        this.enabled = enabled
    }

    override fun setManualVendorConsent(vendorId: Int, consent: Boolean) {
        val vendors = StringBuilder(KotlinUtils.getNonNullString(preferences, ConsentStrings.manual.vendorConsents, ""))
        // The string is padded with '0' up to vendorId characters. For example, "101" with
        // vendorId 5 becomes "10100", then index 4 is set, giving "10101". An id of 0 or less
        // makes setCharAt throw.
        if (vendors.length < vendorId) {
            (vendors.length until vendorId).forEach { _ ->
                vendors.append('0')
            }
        }
        vendors.setCharAt(vendorId - 1, if (consent) '1' else '0')

        KotlinUtils.edit(preferences) {
            putString(ConsentStrings.manual.vendorConsents, vendors.toString())
            // Writing "1" makes the manual purpose checks, which only look at position 0, pass.
            putString(ConsentStrings.manual.purposeConsents, "1")
        }
    }

    /** @return `true` if the bit at given index in this string is set. */
    private fun String.isBitSet(index: Int) = getOrNull(index) == '1'

    /** @return `true` if the bits at given indices are set. */
    private fun String.areBitsSet(vararg indices: Int) = indices.all { getOrNull(it) == '1' }

    /** @return `true` if the bits in given range are set. */
    private fun String.areBitsInRangeSet(range: IntRange) = range.all { getOrNull(it) == '1' }

    /** Check and remove legacy way of storing vendor consents */
    private fun migrateLegacyVendorConsent(key: String, vendorId: Int) {
        if (preferences.contains(key)) {
            setManualVendorConsent(vendorId, preferences.getInt(key, 0) == 1)
            // Removed in a separate edit after setManualVendorConsent has stored the converted
            // value.
            KotlinUtils.edit(preferences) { remove(key) }
        }
    }

    /** Reads the consent string from the CMP, traces it and informs each registered listener */
    private val statusUpdater = Runnable {
        Logger.i("Received Consent Update")

        val consentString = readConsentString()
        // The string is traced only when a CMP has stored one. Listeners are called either way.
        if (consentString.isNotEmpty()) {
            getTracesManager(context).traceConsentString(consentString)
        }

        // Runs on the main thread while holding the same lock used by add and remove.
        synchronized(listeners) {
            listeners.forEach { listener ->
                listener.onConsentChange()
            }
        }
    }

    companion object
}
