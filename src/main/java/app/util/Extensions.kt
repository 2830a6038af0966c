/*
 * Top-level helpers that Java callers see as static methods of Extensions, through the file
 * annotation. They share no state, and only unzip runs a multi-step loop, streaming each archive
 * entry through one buffer while it reports progress.
 */
@file:JvmName("Extensions")

package app.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import it.turutu.buslublin.R

/**
 * With attachToRoot false, the view gets this group's layout params but is not added to it.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/** GTFS route_type to its icon: 800 and 11 are trolleybuses, everything else a bus. */
fun String.routeTypeIcon(): Int =
    if (this == "800" || this == "11") R.drawable.ic_trolleybus else R.drawable.ic_bus

fun Activity.hideKeyboard() {
    // A new View stands in when nothing has focus.
    val view = currentFocus ?: View(this)
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * toInt truncates: 1.5 dp at a density of 2.625 is 3.9375, returned as 3.
 */
fun dpToPx(dp: Float, context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

/**
 * Unzips the archive at zipPath into destDir: each file entry under its own name (folders in the
 * name are dropped), written whole to a ".part" file and then renamed over any old file. onProgress gets the share
 * of the archive read (0..1, ending at 1), onComplete gets true once every entry is written. A missing or unreadable
 * archive, or one with no entries, throws IOException naming source.
 */
@Throws(java.io.IOException::class)
fun unzip(zipPath: String, source: String, destDir: String, onProgress: (Float) -> Unit, onComplete: (Boolean) -> Unit) {
    val zip = java.io.File(zipPath)
    if (!zip.isFile) throw java.io.FileNotFoundException("$source: no archive at $zipPath")
    // Clamping the length to at least 1 keeps the progress division finite for an empty file.
    val total = zip.length().coerceAtLeast(1L).toFloat()
    var entries = 0
    java.io.FileInputStream(zip).use { input ->
        val zin = java.util.zip.ZipInputStream(java.io.BufferedInputStream(input))
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val entry = zin.nextEntry ?: break
            if (entry.isDirectory) continue
            // Only the last path segment is kept: "data/stops.txt" is written as stops.txt in
            // destDir, and two entries with the same last segment overwrite each other.
            val out = java.io.File(destDir, java.io.File(entry.name).name)
            val part = java.io.File(out.path + ".part")
            try {
                java.io.FileOutputStream(part).use { o ->
                    while (true) {
                        val n = zin.read(buffer)
                        if (n < 0) break
                        o.write(buffer, 0, n)
                        // Progress is the raw file position over the file length: 3 MB read of a
                        // 12 MB archive reports 0.25.
                        onProgress(input.channel.position() / total)
                    }
                }
                if (!part.renameTo(out)) throw java.io.IOException("$source: cannot write ${out.name}")
            } finally {
                // After a successful rename the .part file is gone and this delete does nothing;
                // after a failure it removes the partial file.
                part.delete()
            }
            entries++
        }
    }
    // Folder entries are not counted, so an archive holding only folders also throws here.
    if (entries == 0) throw java.io.IOException("$source: not a zip archive")
    onProgress(1f)
    onComplete(true)
}

/** Marker icon of a colour given as "#rrggbb": the default pin in that colour's hue. */
fun markerIcon(colorHex: String): com.google.android.gms.maps.model.BitmapDescriptor {
    val hsv = FloatArray(3)
    // Only the hue is kept, so "#800000" and "#ff0000" give the same pin; parseColor throws on
    // text it cannot read.
    android.graphics.Color.colorToHSV(android.graphics.Color.parseColor(colorHex), hsv)
    return com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(hsv[0])
}
