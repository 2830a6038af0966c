/*
 * Maps three consent families to their SharedPreferences keys and reads one family's '0'/'1'
 * strings into a Consent. Callers pick v2, v1 or manual and pass its ConsentKeys to getConsent.
 * The families differ only in which of the two optional keys exist.
 */
package com.zenvebex.proximity.cmp

import android.content.SharedPreferences
import com.zenvebex.proximity.util.KotlinUtils

/** The preference keys of one consent family; null where the family has no such key. */
class ConsentKeys(
    val consentString: String,
    val purposeConsents: String,
    val gdprApplies: String,
    val vendorConsents: String,
    val specialFeaturesOptIns: String? = null,
    val customPurposeConsents: String? = null
)

/** The '0'/'1' strings of one family; empty where absent. */
class Consent(val purposeConsents: String, val specialFeaturesOptIns: String, val customPurposeConsents: String)

/** Where a CMP stores consent: IAB TCF v2 and v1 keys, and the library's own manual keys. */
object ConsentStrings {
    /**
     * Only v2 fills both optional keys, so only a v2 read can give non-empty special-feature and
     * custom-purpose strings.
     */
    val v2 = ConsentKeys(
        "IABTCF_TCString", "IABTCF_PurposeConsents", "IABTCF_gdprApplies", "IABTCF_VendorConsents",
        "IABTCF_SpecialFeaturesOptIns", "IABTCF_PublisherCustomPurposesConsents"
    )
    val v1 = ConsentKeys(
        "IABConsent_ConsentString", "IABConsent_ParsedPurposeConsents", "IABConsent_SubjectToGDPR",
        "IABConsent_ParsedVendorConsents"
    )
    val manual = ConsentKeys(
        "com.zenvebex.proximity.consent.manual.string", "com.zenvebex.proximity.consent.manual.purposes",
        "com.zenvebex.proximity.consent.manual.gdprApplies", "com.zenvebex.proximity.consent.manual.vendors"
    )
}

/**
 * Each absent value becomes "". A missing key goes through getStringOrEmpty, and a null key name
 * skips the preferences entirely, so v1 and manual always give two empty strings.
 */
fun SharedPreferences.getConsent(keys: ConsentKeys) = Consent(
    KotlinUtils.getStringOrEmpty(this, keys.purposeConsents),
    keys.specialFeaturesOptIns?.let { KotlinUtils.getStringOrEmpty(this, it) } ?: "",
    keys.customPurposeConsents?.let { KotlinUtils.getStringOrEmpty(this, it) } ?: ""
)
