/*
 * Bounds of the served area, from the south-west corner (51.14, 22.42) to the north-east corner
 * (51.32, 22.72).
 */
package app.ui

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/** The served area (Lublin): place search and the planner stay inside it. */
object MapConfig {
    @JvmField
    val REGION_BOUNDS = LatLngBounds(LatLng(51.14, 22.42), LatLng(51.32, 22.72))
}
