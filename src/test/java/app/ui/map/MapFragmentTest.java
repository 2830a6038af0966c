/*
 * Drives MapFragment in a Robolectric activity over the sample timetable, with the last known
 * location at stop 1003. Each test shows the fragment, then polls marker tags, polylines or the
 * camera. Between polls it idles the main looper so the loaders' posted results arrive. Each
 * marker carries its stop id as its tag.
 */
package app.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.MapFragment;
import app.ui.TestSingletons;
import app.ui.data.GtfsDatabase;
import app.ui.data.LocationHolder;
import app.ui.data.SampleTimetable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.briderix.busuniversal.AppStart;
import it.briderix.busuniversal.model.Stop;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private Context context;
    private FragmentActivity activity;

    /**
     * Stands in for the fragment that asked MapFragment to pick a stop, and keeps the stopId it
     * receives.
     */
    public static class Target extends Fragment {
        String pickedStopId;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            pickedStopId = data.getStringExtra("stopId");
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before install so every singleton, not only the database, is built for this test's
        // Application.
        TestSingletons.reset(context);
        SampleTimetable.install(context);
        Location here = new Location("gps");
        here.setLatitude(51.2484); // Plac Litewski
        here.setLongitude(22.5582);
        // Setting the location before the fragment exists gives its first load a place to centre
        // on.
        LocationHolder.Companion.get(context).setLastLocation(here);
        // setup drives the activity through create, start and resume, so fragments can be added at
        // once.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds, each followed by running whatever is
        // queued on the main looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private static void settle() throws InterruptedException {
        waitFor(AppStart::quiet); // the loader threads have delivered
    }

    private static List<Object> tags(GoogleMap map) {
        List<Object> tags = new ArrayList<>();
        for (Marker marker : map.getMarkers()) tags.add(marker.getTag());
        return tags;
    }

    private GoogleMap show(MapFragment fragment) {
        // commitNow attaches the fragment synchronously; the idle then runs what its start-up
        // posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.googleMap;
    }

    @Test
    public void nearbyStopsAroundTheLocationReloadWhenTheCameraMovesPastZoom15() throws Exception {
        GoogleMap map = show(new MapFragment());
        waitFor(() -> tags(map).contains("1003"));
        assertTrue(tags(map).contains("1002"));
        assertFalse(tags(map).contains("2007"));
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        settle(); // the start loads twice: from the location, then from the camera move onto it

        // A move at zoom 16, above 15, reloads around the new centre, so 2007 appears and 1003
        // drops out.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(51.2691, 22.5512)).zoom(16f).build())); // Czechów
        waitFor(() -> tags(map).contains("2007"));
        assertFalse(tags(map).contains("1003"));

        // At zoom 14 no reload happens, so the markers from the last load stay.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(51.2304, 22.5668)).zoom(14f).build()));
        settle();
        assertTrue(tags(map).contains("2007"));
    }

    @Test
    public void aTripShowsItsStopsAndShapeWithTheCameraOnTheSelectedStop() throws Exception {
        // The trip's stops in stop_sequence order, read through the same query helper the app
        // uses.
        ArrayList<Stop> stops = GtfsDatabase.Companion.get(context).queryStops(
                "SELECT s.stop_id, s.stop_code, s.stop_name, s.stop_desc, s.stop_lat, s.stop_lon, s.routes FROM stop_times st"
                        + " INNER JOIN stops s ON st.stop_id = s.stop_id WHERE trip_id = '8-0-0550' ORDER BY stop_sequence", null);
        MapFragment fragment = new MapFragment();
        // Trip, stops and selected index are set before the fragment is shown, so its first layout
        // uses them.
        fragment.setStops(stops);
        fragment.setTripId("8-0-0550");
        fragment.setSelectedIndex(1);
        GoogleMap map = show(fragment);
        assertEquals(stops.size(), map.getMarkers().size());
        // The shape loads separately, so the polyline is awaited rather than asserted at once.
        waitFor(() -> !map.getPolylines().isEmpty());
        assertEquals(Color.BLUE, map.getPolylines().get(0).getColor());
        assertTrue(map.getPolylines().get(0).getPoints().size() > 1);
        // Index 1 is selected, so the camera's target latitude matches the second stop.
        assertEquals(stops.get(1).latitude, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void pickModeHandsTheMarkersStopIdToTheTargetAndCloses() throws Exception {
        Target target = new Target();
        // The target is added first so it is attached when the map fragment delivers its result.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, target).commitNow();
        MapFragment fragment = new MapFragment();
        fragment.setPickMode(true);
        // Target ignores the request code 7 and reads only the stopId extra.
        fragment.setTargetFragment(target, 7);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack("MapFragment").commit();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = fragment.googleMap;
        waitFor(() -> tags(map).contains("1003"));
        Marker marker = map.getMarkers().get(tags(map).indexOf("1003"));
        // The first click only opens the info window; the pick happens on the info-window click.
        map.clickMarker(marker);
        assertTrue(marker.isInfoWindowShown());
        map.clickInfoWindow(marker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1003", target.pickedStopId);
        // A back stack count of 0 shows that MapFragment popped itself after handing over the
        // result.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
