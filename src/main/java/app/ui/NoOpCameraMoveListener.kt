/*
 * Supplies a camera move listener whose callback does nothing at all.
 */
package app.ui

import com.google.android.gms.maps.GoogleMap

object NoOpCameraMoveListener: GoogleMap.OnCameraMoveListener {
    override fun onCameraMove() {}
}
