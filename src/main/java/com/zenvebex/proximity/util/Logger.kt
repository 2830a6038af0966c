/*
 * Writes info-level messages to Logcat under the fixed tag Proximity.
 */
package com.zenvebex.proximity.util

import android.util.Log

object Logger {
    @JvmStatic
    fun i(message: String) {
        Log.i("Proximity", message)
    }
}
