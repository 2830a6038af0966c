/*
 * Wraps a MapView whose map arrives asynchronously. All listeners and markers are set up in the
 * ready callback, which then branches on stops. With a fixed list it draws one marker per stop,
 * starts a thread that fetches the trip's shape for RoutePolylineCallback, and centres on the
 * selected stop or the device. Without a list it loads stops around the last known location and
 * reloads them as the camera moves past zoom 15. In pick mode, tapping an info window sends the
 * stop id back to the target fragment as an activity result.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.ui.data.GtfsDatabase
import app.ui.data.LocationHolder
import app.ui.data.NearbyStopsLimitThread
import app.ui.data.ShapePointsThread
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.intentsoftware.addapptr.AATKit
import it.briderix.busuniversal.MyApplication
import it.briderix.busuniversal.model.Stop
import it.turutu.buslublin.R

/**
 * Shows either a fixed list of stops along a trip, with its route drawn, or the stops near the
 * camera, reloaded as the map moves. In pickMode, tapping a stop's info window returns its id to
 * the target fragment.
 */
class MapFragment : Fragment() {

    /**
     * Assigned in onMapReady. PolylineAddTask reads it, and that is safe only because the shape
     * thread is started from inside onMapReady.
     */
    lateinit var googleMap: GoogleMap
    lateinit var mMapView: MapView
    var pickMode: Boolean = false
    /**
     * The caller sets this before the view is created. A non-null list switches to fixed-list
     * mode, which then also needs tripId.
     */
    var stops: ArrayList<Stop>? = null
    var tripId: String? = null
    var selectedIndex: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_map, container, false)

        mMapView = rootView.findViewById<MapView>(R.id.mapView)!!
        mMapView.onCreate(savedInstanceState)

        // The MapView only renders once its lifecycle calls are forwarded, so it is resumed right
        // after creation.
        mMapView.onResume()

        try {
            // A failure here is only logged; the fragment still goes on to request the map.
            MapsInitializer.initialize(activity?.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Everything that touches googleMap waits for this callback, because the map does not
        // exist until the MapView delivers it.
        mMapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(g: GoogleMap) {
                googleMap = g
                googleMap.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
                    override fun onCameraMove() {
                        // With a fixed stop list the map keeps its markers; otherwise reload nearby stops
                        if (stops != null) {
                            return;
                        }

                        // Clearing first keeps old markers from piling up, since every move at
                        // this zoom starts a new nearby-stops query.
                        if (googleMap.cameraPosition.zoom > 15) {
                            googleMap.clear()
                            loadStopsNear(this@MapFragment, googleMap.cameraPosition.target)
                        }
                    }
                })
                googleMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                    override fun onMarkerClick(marker: Marker?): Boolean {
                        // Returning true consumes the click, so the map skips its default
                        // centering and the info window is opened here instead.
                        marker!!.showInfoWindow()
                        return true
                    }
                })
                googleMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                    override fun onInfoWindowClick(marker: Marker?) {
                        if (pickMode) {
                            val intent = Intent("StopSelectedNotification")
                            // The marker's tag must hold the stop id as a String.
                            intent.putExtra("stopId", marker!!.tag as String)
                            // The result goes straight to the target fragment's onActivityResult
                            // with its request code. If there is no target, no result is sent, but
                            // the map is still popped.
                            targetFragment?.onActivityResult(
                                    targetRequestCode, Activity.RESULT_OK,
                                    intent
                            )
                            // Leaves the map once the result has been handed back.
                            fragmentManager?.popBackStack()
                        }
                    }
                })


                // Enabling the my-location layer without this permission throws a
                // SecurityException.
                if (ContextCompat.checkSelfPermission(
                                activity as Context,
                                android.Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true)
                }
                // Fetched once here and read only for its last known location. A null lastLocation
                // leaves the camera where it is.
                val holder = LocationHolder.get(activity as Context)
                if (stops != null) {
                    // Markers are added only once. The camera listener returns early for a fixed
                    // list, so they are never cleared.
                    for (stop in stops!!) {
                        val markerOptions = MarkerOptions()

                        // The title holds the stop number and the snippet holds the name; the info
                        // window shows both on tap.
                        markerOptions.position(LatLng(stop.latitude, stop.longitude))
                                .title(stop.number)
                                .snippet(stop.name)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_stop))
                        googleMap.addMarker(markerOptions)
                    }

                    // A fixed stop list requires tripId; a null tripId throws here.
                    ShapePointsThread(GtfsDatabase.get(activity as Context)!!, RoutePolylineCallback(this@MapFragment), tripId!!).start()
                    // A null or negative selectedIndex centres on the device location instead; a
                    // set index must be within stops.
                    if (selectedIndex != null && selectedIndex!! >= 0) {
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition((CameraPosition.Builder().target(LatLng(stops!!.get(selectedIndex!!).latitude, stops!!.get(selectedIndex!!).longitude)).zoom(16.0f).build())))
                    } else {
                        holder.lastLocation?.let {
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(it.latitude, it.longitude)).zoom(16.0f).build()))
                        }
                    }
                } else {
                    // With no known location nothing loads until the user moves the map past zoom
                    // 15.
                    holder.lastLocation?.let {
                        loadStopsNear(this@MapFragment, LatLng(it.latitude, it.longitude))
                        // Zoom 16 is above the threshold of 15, so the camera moves from this
                        // animation also reload stops around the new centre.
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(it.latitude, it.longitude)).zoom(16.0f).build()))
                    }
                }
            }
        })

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Requires an attached activity whose application is a MyApplication, or the cast throws.
        val application = activity?.getApplication() as MyApplication
        // The banner placement is reloaded on every resume.
        AATKit.reloadPlacement(application.bannerPlacementId, true)
    }

    override fun onDestroyView() {
        // The map was resumed in onCreateView, so it is paused and destroyed together with the
        // view rather than with the fragment.
        mMapView.onPause()
        mMapView.onDestroy()
        super.onDestroyView()
    }

    companion object {
        /**
         * target must be non-null.
         */
        fun loadStopsNear(fragment: MapFragment, target: LatLng?) {
            // Runs on its own thread. The fragment must still be attached when this is called,
            // because its activity is cast to Context and a null activity fails the cast.
            NearbyStopsLimitThread(
                    GtfsDatabase.get(fragment.activity as Context)!!,
                    500.0,
                    target!!.latitude,
                    target.longitude,
                    60,
                    StopsMarkerCallback(fragment)
            ).start()
        }
    }
}
