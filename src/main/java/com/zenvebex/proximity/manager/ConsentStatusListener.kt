/*
 * A single-method callback, so a Kotlin lambda can serve as one.
 */
package com.zenvebex.proximity.manager

/** Told once per burst of consent changes, on the main thread. */
fun interface ConsentStatusListener {
    fun onConsentChange()
}
