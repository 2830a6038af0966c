/*
 * Robolectric tests that drive the trip screens on the sample timetable: the agency list leads to
 * routes, then a trip, then its map; a trip lists its stops, highlights the one nearest a
 * simulated GPS fix and opens a stop's times; and the track button runs the location service,
 * which announces the next stop, ends itself at the last stop and can be stopped from the screen
 * or its notification. Each test builds a bare activity whose flContent frame holds the fragment
 * under test. Helpers idle the paused main looper so that posted work and location callbacks run
 * before the assertions.
 */
package app.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AgenciesFragment;
import app.ui.MapFragment;
import app.ui.RoutesFragment;
import app.ui.TestSingletons;
import app.ui.TimesFragment;
import app.ui.TripFragment;
import app.ui.data.ActiveTrip;
import app.ui.data.SampleTimetable;

import it.briderix.busuniversal.AppStart;
import it.briderix.busuniversal.background.LocationUpdatesService;
import it.briderix.busuniversal.model.Route;
import it.briderix.busuniversal.model.Stop;
import it.turutu.buslublin.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Agencies and routes, a trip's stops, stop announcements, on the sample timetable. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    private Application app;
    private FragmentActivity activity;
    /**
     * One route shared by the two tests that open a trip directly instead of reaching it through
     * the agency and route lists.
     */
    private final Route route8 = new Route("R8", "8-0-0550", "8", "Felin - Tatary", "3", "Tatary", null, null);

    @Before
    public void setUp() throws Exception {
        // The singletons are reset and the sample timetable installed before the activity is
        // built, so every screen in a test reads the same data.
        app = RuntimeEnvironment.getApplication();
        AppStart.noSchedulesService();
        TestSingletons.reset(app);
        SampleTimetable.install(app);
        // Location fixes from the shadow LocationManager are only useful to the screens with fine
        // location granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        // The fragments are placed with replace into flContent, so the content view needs exactly
        // this id.
        content.setId(R.id.flContent);
        activity.setContentView(content);
    }

    @After
    public void tearDown() {
        // Clears this property so that a value set during a test does not carry over into the next
        // one.
        System.clearProperty("busuniversal.schedules.url");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times with a 20 ms sleep, about 2 s in all, and idles the main looper
        // on each pass, because results posted to the main thread run only when it is idled.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private <F extends Fragment> F show(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitNow();
        return fragment;
    }

    /** Row position of a laid-out list, once its adapter holds count rows. */
    private View row(int listId, int count, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // A RecyclerView creates view holders only after measure and layout; the fixed 1080 by
        // 5000 px size makes room for all rows at once, so findViewHolderForAdapterPosition does
        // not return null for a visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void feed(Stop stop, double metresNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Moves the fix north by dividing metres by the metres in one degree of latitude; for
        // example, 15 m adds about 0.000135 degrees. Longitude stays the same, so the distance to
        // the stop is just metresNorth.
        location.setLatitude(stop.latitude + metresNorth / 111195.0);
        location.setLongitude(stop.longitude);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the update interval
        // The times are taken after the clock has moved on, so each fix carries the current time
        // and elapsed realtime rather than values from before the idle.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agenciesListedAnAgencysRoutesARouteOpensItsTrip() throws Exception {
        show(new AgenciesFragment());
        View agency = row(R.id.agenciesRecyclerView, 1, 0);
        assertEquals("ZTM Lublin", text(agency, R.id.agencyNameTV));
        agency.performClick();
        assertTrue(shown() instanceof RoutesFragment);

        assertEquals("ZTM Lublin", ((TextView) activity.findViewById(R.id.routes_fragment_agency_name_tv)).getText().toString());
        View route = null;
        for (int i = 0; i < 5; i++) {
            // The order of the routes is not assumed; the loop checks all five rows and keeps the
            // one whose name and headline both match.
            View r = row(R.id.routesRecyclerView, 5, i);
            if (text(r, R.id.routeNameTV).equals("8 Felin - Tatary") && text(r, R.id.routeHeadlineTV).equals("Tatary")) route = r;
        }
        assertNotNull(route);
        route.performClick();
        Fragment trip = shown();
        assertTrue(trip instanceof TripFragment);
        assertEquals("Felin", text(row(R.id.tripRecyclerView, 6, 0), R.id.tripItemStopNameTextView));

        // The map is reached through the options item, and it should get all six stops of the trip
        // and a trip id from route 8.
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.action_map)); // the map with this trip
        MapFragment map = (MapFragment) shown();
        assertEquals(6, map.getStops().size());
        assertTrue(map.getTripId().startsWith("8-0-"));
    }

    @Test
    public void tripStopsInOrderNearestHighlightedTappedStopOpensItsTimes() throws Exception {
        // A null second argument opens the trip without a stop, which leaves the track button
        // hidden; the third test passes true and the button shows.
        show(TripFragment.newInstance(route8, null, "a", "b"));
        String[] names = {"Felin", "Dworzec Główny PKP", "Krakowskie Przedmieście", "Plac Litewski", "Zamek", "Tatary"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], text(row(R.id.tripRecyclerView, 6, i), R.id.tripItemStopNameTextView));

        assertEquals("8 → Tatary", ((TextView) activity.findViewById(R.id.tripRouteNameTextView)).getText().toString());
        TripFragment trip = (TripFragment) shown();
        // A fix 15 m north of stop 3 is nearest to that stop, so index 3 is chosen and its row
        // gets the full circle drawable.
        feed(trip.adapter.stops.get(3), 15);
        assertEquals(3, trip.nearestStopIndex);
        ImageView circle = row(R.id.tripRecyclerView, 6, 3).findViewById(R.id.tripItemCircleImageView);
        assertEquals(R.drawable.ic_circle_full, shadowOf(circle.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tripTrackButton).getVisibility()); // not opened from a stop

        // Tapping row 1 opens TimesFragment with that stop passed under the param_stop argument;
        // its id is checked against the sample data.
        row(R.id.tripRecyclerView, 6, 1).performClick();
        Fragment times = shown();
        assertTrue(times instanceof TimesFragment);
        assertEquals("1001", ((Stop) times.requireArguments().getParcelable("param_stop")).id);
    }

    @Test
    public void trackButtonAnnouncesNextStopsUntilTheLastAndPressedAgainStops() throws Exception {
        ServiceController<LocationUpdatesService> controller = Robolectric.buildService(LocationUpdatesService.class).create();
        LocationUpdatesService service = controller.get();
        // The service binder is registered so that a bind from the trip screen reaches this
        // service instance; keeping onServiceDisconnected quiet on unbind lets the test unbind and
        // rebind the controller on its own.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        TripFragment trip = show(TripFragment.newInstance(route8, true, "a", "b"));
        // Waits until the six stops are loaded before the test reads them from the adapter.
        row(R.id.tripRecyclerView, 6, 0);
        Stop zamek = trip.adapter.stops.get(4), tatary = trip.adapter.stops.get(5);
        // The last stop is renamed so that the spoken announcement below can be checked against
        // the text built from this name.
        tatary.name = "P.za Tatary";
        feed(zamek, 15);
        Button track = activity.findViewById(R.id.tripTrackButton);
        assertEquals(View.VISIBLE, track.getVisibility());

        track.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActiveTrip activeTrip = ActiveTrip.holder.get(app);
        assertTrue(activeTrip.active);
        controller.unbind(); // no screen bound: the next stop in a notification
        assertEquals("Zamek", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        controller.rebind();
        assertTrue(shadowOf(service).isForegroundStopped());

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Arrival and departure use different distances: 20 m and 10 m lie within 40 m, and 50 m
        // is still under 60 m, so nothing is spoken until the 80 m fix counts as leaving the stop.
        feed(zamek, 20); // within 40 m: arrived
        feed(zamek, 10);
        feed(zamek, 50);
        assertNull(tts.getLastSpokenText());
        feed(zamek, 80); // beyond 60 m: departed
        assertEquals("Prossima fermata piazza Tatary", tts.getLastSpokenText());
        feed(tatary, 30);
        // Reaching the last stop ends the trip and the service stops itself.
        feed(tatary, 10); // the last stop reached ends tracking
        assertFalse(activeTrip.active);
        assertTrue(shadowOf(service).isStoppedBySelf());

        track.performClick(); // follows again, and pressing again stops
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activeTrip.active && activeTrip.getAnnouncing());
        track.performClick();
        assertFalse(activeTrip.active || activeTrip.getAnnouncing());

        track.performClick(); // follows again; a tap on the notification stops it
        shadowOf(Looper.getMainLooper()).idle();
        controller.unbind();
        // Starting the service with the saved content intent of the notification acts like a tap
        // on it, which ends the active trip.
        controller.withIntent(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()).startCommand(0, 1);
        assertFalse(activeTrip.active);
        controller.destroy();
        // Destroying the service shuts down the text to speech engine it used.
        assertTrue(tts.isShutdown());
    }
}
