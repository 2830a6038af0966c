/*
 * Declares the consent contract: listeners register for change notices, and four yes/no queries
 * cover kinds of processing. An enabled switch, a GDPR flag, and per-vendor reads and manual
 * writes complete it.
 */
package com.zenvebex.proximity.manager

/**
 * Answers whether the user's consent allows each kind of processing. Only active once enabled.
 */
interface ConsentManager {
    fun addConsentStatusListener(consentStatusListener: ConsentStatusListener)
    fun removeConsentStatusListener(consentStatusListener: ConsentStatusListener)
    fun isAdvancedTrackingAllowed(): Boolean
    fun isAdvertisingAllowed(): Boolean
    fun isMonitoringAllowed(): Boolean
    fun isTrackingAllowed(): Boolean
    fun isEnabled(): Boolean
    fun setEnabled(enabled: Boolean)
    fun isSubjectToGDPR(): Boolean
    /** vendorId is 1-based */
    fun isVendorConsentGiven(vendorId: Int): Boolean
    fun setManualVendorConsent(vendorId: Int, consent: Boolean)
}
