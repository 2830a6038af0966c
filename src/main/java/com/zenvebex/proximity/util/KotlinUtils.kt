/*
 * SharedPreferences helpers that turn null reads into defaults and wrap edits.
 */
package com.zenvebex.proximity.util

import android.content.SharedPreferences

object KotlinUtils {
    /** The string at key, or "" when it is missing or null. */
    @JvmStatic
    fun getStringOrEmpty(preferences: SharedPreferences, key: String) = getNonNullString(preferences, key, "")

    /**
     * getString is a platform call typed String?, so the elvis keeps the result non-null even if
     * null comes back.
     */
    @JvmStatic
    fun getNonNullString(preferences: SharedPreferences, key: String, default: String) =
        preferences.getString(key, default) ?: default

    /** Applies the changes made in block as one edit. */
    @JvmStatic
    fun edit(preferences: SharedPreferences, block: SharedPreferences.Editor.() -> Unit) =
        preferences.edit().apply(block).apply()
}
