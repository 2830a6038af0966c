/*
 * Robolectric tests of the trip planner: the planner fragment's place suggestions, the itinerary
 * search screen, and drawing a chosen itinerary on the fragment's map. setUp resets shared
 * singletons, pins Joda time to 06:40 today and installs the sample timetable. It then starts a
 * TripPlannerServer over that timetable's database file and publishes its URL through a system
 * property, which tearDown clears again. Asynchronous answers are awaited with waitFor, which
 * polls while idling the main looper. On the results list, a new adapter instance is the sign that
 * a search answer has arrived. The helpers openPlanner, openSearch, listed, row and fields read
 * state back out of the views.
 */
package app.ui.planner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ItineraryAdapter;
import app.ui.TestSingletons;
import app.ui.TripItineraryAdapter;
import app.ui.TripPlannerFragment;
import app.ui.data.GtfsDatabase;
import app.ui.data.LocationHolder;
import app.ui.data.SampleTimetable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.widget.Autocomplete;

import it.briderix.busuniversal.TripPlannerSearchActivity;
import it.briderix.busuniversal.model.Itinerary;
import it.briderix.busuniversal.model.Leg;
import it.briderix.busuniversal.model.LegPoint;
import it.turutu.buslublin.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.TripPlannerServer;

@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest {
    // near Felin and near Tatary, the ends of route 8 (bus at 06:50, 15 min): walk, ride, walk
    static final double FROM_LAT = 51.2315, FROM_LON = 22.6100, TO_LAT = 51.2590, TO_LON = 22.5990;

    private Context context;
    /**
     * Started in each setUp and stopped in tearDown, so no test sees another test's server.
     */
    private TripPlannerServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before the timetable is installed, so the holders and database set up below start
        // from a reset state.
        TestSingletons.reset(context);
        // Joda's clock is pinned to 06:40 of the current day, ten minutes before the 06:50 route 8
        // bus, so every run sees the same departures; tearDown restores the system clock.
        DateTimeUtils.setCurrentMillisFixed(LocalDate.now().toDateTime(new LocalTime(6, 40)).getMillis());
        SampleTimetable.install(context);
        // The server reads the same gtfs_lublin.db that SampleTimetable just wrote, so install
        // must come first.
        server = new TripPlannerServer(new File(context.getFilesDir(), "gtfs_lublin.db")).start();
        // This must be set before any search screen starts, because the tests expect planner
        // requests to reach this server's URL.
        System.setProperty("busuniversal.planner.url", server.url());
    }

    @After
    public void tearDown() {
        // Restores the system clock and removes the property, so later tests see neither the
        // pinned time nor this server's URL.
        DateTimeUtils.setCurrentMillisSystem();
        System.clearProperty("busuniversal.planner.url");
        server.stop();
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, and idles the main looper after
     * each sleep so that results posted from worker threads get delivered. A condition that
     * already holds returns at once, and one that never holds fails the final assertTrue.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Adds the fragment synchronously with commitNow and rebuilds the options menu; the tests rely
     * on this before touching searchView. The looper is then idled to run work posted while the
     * views were created.
     */
    private TripPlannerFragment openPlanner(AppCompatActivity host) {
        TripPlannerFragment fragment = new TripPlannerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        host.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** Two letters ask Places, the rows end with the attribution; choosing one plans from the device. */
    @Test
    public void placeSuggestionOpensSearchFromDeviceLocation() {
        // The device location is set before the planner opens, so a chosen place is planned from
        // FROM_LAT, FROM_LON, as checked below.
        Location here = new Location("gps");
        here.setLatitude(FROM_LAT);
        here.setLongitude(FROM_LON);
        LocationHolder.Companion.get(context).setLastLocation(here);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TripPlannerFragment fragment = openPlanner(host);

        // A one-letter query gives no cursor at all; suggestions start at two letters.
        fragment.searchView.setQuery("z", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.searchView.getSuggestionsAdapter().getCursor());
        fragment.searchView.setQuery("pl", false); // its reply comes after the next query: dropped
        // Only the answer for the last query, zam, may be shown: two rows, the place first and the
        // attribution row last.
        fragment.searchView.setQuery("zam", false);
        shadowOf(Looper.getMainLooper()).idle();
        Cursor rows = fragment.searchView.getSuggestionsAdapter().getCursor();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        // Column 2 of a row holds the place name.
        assertEquals("Zamek Lubelski", rows.getString(2));
        rows.moveToLast();
        // Column 4 of the last row holds the attribution drawable's resource id, written as a
        // string.
        assertEquals(String.valueOf(R.drawable.places_powered_by_google_light), rows.getString(4));

        AutoCompleteTextView text = fragment.searchView.findViewById(R.id.search_src_text);
        // Calls the listener directly; position 0 picks the Zamek Lubelski row, so null views and
        // id 0 are enough.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent carries the device location as the origin, the place's latitude
        // 51.2505 as the destination and the place name as the address.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TripPlannerSearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FROM_LAT, started.getDoubleExtra("param_from_lat", 0), 1e-9);
        assertEquals(51.2505, started.getDoubleExtra("param_to_lat", 0), 1e-9);
        assertEquals("Zamek Lubelski", started.getStringExtra("param_address_string"));

        text.getOnItemClickListener().onItemClick(null, null, 0, 0); // the planner is left before the place comes
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the fragment before the second lookup answers must drop that answer rather than
        // start a search screen.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * Reads the adapter's visibleItems, so callers check what the list actually renders.
     */
    private static List<Itinerary> listed(TripPlannerSearchActivity search) {
        RecyclerView list = search.findViewById(R.id.tripPlannerSearchRecyclerView);
        return ((ItineraryAdapter) list.getAdapter()).visibleItems;
    }

    /**
     * Builds the activity in steps so that the list's first adapter can be captured right after
     * create, before resume lets the main looper deliver the planner's answer. If it were captured
     * later it could already be the answered adapter, and the wait below would time out.
     */
    private TripPlannerSearchActivity openSearch(Intent intent) throws InterruptedException {
        ActivityController<TripPlannerSearchActivity> created = Robolectric.buildActivity(TripPlannerSearchActivity.class, intent).create();
        RecyclerView list = created.get().findViewById(R.id.tripPlannerSearchRecyclerView);
        RecyclerView.Adapter<?> empty = list.getAdapter(); // taken before the main looper runs the answer
        TripPlannerSearchActivity search = created.start().postCreate(null).resume().visible().get();
        waitFor(() -> list.getAdapter() != empty); // the answer comes as a new, sorted adapter
        return search;
    }

    /** Itineraries shortest first, swap, error answer, choosing one draws it on the planner. */
    @Test
    public void itinerarySearchAndChosenItineraryOnMap() throws Exception {
        // The origin is near Felin and the destination near Tatary, the two ends of route 8. The
        // server is expected to answer with two itineraries, the shorter one being walk, ride,
        // walk.
        Intent intent = new Intent(context, TripPlannerSearchActivity.class).putExtra("param_from_lat", FROM_LAT)
                .putExtra("param_from_lon", FROM_LON).putExtra("param_to_lat", TO_LAT)
                .putExtra("param_to_lon", TO_LON).putExtra("param_address_string", "Tatary");
        TripPlannerSearchActivity search = openSearch(intent);
        RecyclerView list = search.findViewById(R.id.tripPlannerSearchRecyclerView);
        assertEquals(2, listed(search).size());
        Itinerary ride = listed(search).get(0);
        // The list is ordered by duration, so index 0 is the shorter itinerary.
        assertTrue(ride.duration < listed(search).get(1).duration);
        assertEquals(3, ride.legs.size());
        // Measuring and laying out the list makes it create its first row, so the bound views can
        // be read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        // Minutes come from duration divided by 60 with integer division, so for example 1500
        // gives 25 min; the walk distance follows in metres.
        assertEquals(ride.duration / 60 + " min \u2022 " + ride.walkDistance + " m on foot",
                ((TextView) row.findViewById(R.id.tripPlannerItinerariesRouteTimeTextView)).getText().toString());
        // The row shows 06:50, the route 8 departure, although the clock is pinned at 06:40.
        assertEquals("Starts at 06:50",
                ((TextView) row.findViewById(R.id.tripPlannerItinerariesRouteStartTimeTextView)).getText().toString());
        assertEquals(5, ((ViewGroup) row.findViewById(R.id.tripPlannerItinerariesLinearLayout)).getChildCount()); // 3 legs, 2 arrows
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(row), 0); // a recycled row
        // Binding the same holder again must rebuild the icon row rather than append to it, so the
        // count is still 5.
        assertEquals(5, ((ViewGroup) row.findViewById(R.id.tripPlannerItinerariesLinearLayout)).getChildCount());

        // Each answer installs a new adapter, so the current one is kept in order to notice the
        // swap's answer.
        RecyclerView.Adapter<?> before = list.getAdapter();
        search.findViewById(R.id.swapButton).performClick();
        waitFor(() -> list.getAdapter() != before);
        // After the swap, the first leg of the first itinerary starts at the old destination.
        assertEquals(TO_LAT, listed(search).get(0).legs.get(0).from.latitude, 1e-9);
        // The destination's label moves to the top, and the old origin, the device location, shows
        // as Current location at the bottom.
        assertEquals("Tatary / Current location", fields(search));
        RecyclerView.Adapter<?> swapped = list.getAdapter();
        search.findViewById(R.id.fromTextView).performClick(); // re-pick the start: the castle
        // The place picker started by the click is answered with a place id. The search screen is
        // expected to resolve it to the castle and search again, as the next lines check.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(Autocomplete.EXTRA_PLACE_ID, "lublin-castle"));
        waitFor(() -> list.getAdapter() != swapped);
        assertEquals(51.2505, listed(search).get(0).legs.get(0).from.latitude, 1e-9);
        assertEquals("Zamek Lubelski / Current location", fields(search));

        RecyclerView.Adapter<?> repicked = list.getAdapter();
        search.searchItineraries(100.0, FROM_LON, TO_LAT, TO_LON); // the planner answers {"error": ...}
        waitFor(() -> list.getAdapter() != repicked);
        // An error answer empties the list; the previous itineraries are not kept.
        assertEquals(0, listed(search).size());

        // Choosing the shorter itinerary from the first search finishes the screen with RESULT_OK.
        // Because of the swap, the result names the current-location label as its destination
        // address.
        search.onItineraryClick(ride);
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(search.getString(R.string.current_location), result.getStringExtra("toAddress")); // swapped

        // A fresh planner receives the result as if it had launched the search itself, with
        // request code 1.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TripPlannerFragment planner = openPlanner(host);
        planner.startActivityForResult(intent, 1);
        // Robolectric matches a result to a started intent, so startActivityForResult must run
        // first.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, result);
        // Waits for the two end markers plus six more, which the fragment adds asynchronously.
        waitFor(() -> planner.googleMap.getMarkers().size() == 2 + 6);
        // rows: from, walk, board, ride, get off, walk, to
        assertEquals(7, planner.getAdapter().getItemCount());
        // The boarding row shows the stop id and name, then the direction.
        assertEquals("2008 Felin / Toward Tatary", row(planner.getAdapter(), 2));
        assertEquals("Route 8 bus / for 5 stops", row(planner.getAdapter(), 3));
        assertEquals("2011 Tatary / Get off", row(planner.getAdapter(), 4));
        List<Polyline> lines = planner.googleMap.getPolylines();
        // One polyline per leg: walk, ride, walk.
        assertEquals(3, lines.size());
        // Walks are dark grey with a dash pattern; the ride is solid blue with no pattern.
        assertEquals(Color.DKGRAY, lines.get(0).getColor());
        assertNotNull(lines.get(0).getPattern());
        assertEquals(Color.BLUE, lines.get(1).getColor());
        assertNull(lines.get(1).getPattern());
        // The first walk starts exactly at the origin, and the ride ends at stop 2011's
        // coordinates, 51.2597, 22.5998.
        assertNear(FROM_LAT, FROM_LON, lines.get(0).getPoints().get(0));
        assertNear(51.2597, 22.5998, lines.get(1).getPoints().get(lines.get(1).getPoints().size() - 1));
        // Markers 0 and 1 are the itinerary's ends, and marker 2 is titled with the first stop's
        // name.
        assertNear(FROM_LAT, FROM_LON, planner.googleMap.getMarkers().get(0).getPosition());
        assertNear(TO_LAT, TO_LON, planner.googleMap.getMarkers().get(1).getPosition());
        assertEquals("Felin", planner.googleMap.getMarkers().get(2).getTitle());
    }

    /** The top (origin) and bottom (destination) fields. */
    private static String fields(TripPlannerSearchActivity search) {
        // Both fields are joined with " / " so that a single assertEquals checks them together and
        // in order.
        return ((TextView) search.findViewById(R.id.fromTextView)).getText() + " / " + ((TextView) search.findViewById(R.id.toTextView)).getText();
    }

    /** Outside the timetable's dates the search moves to the same weekday inside them, keeping the time of day. */
    @Test
    public void searchDateMovesIntoTimetable() throws Exception {
        // The timetable's dates are moved to start ten days ahead and last seven days, so today
        // lies before them.
        LocalDate first = LocalDate.now().plusDays(10);
        GtfsDatabase.Companion.get(context).setOtpStartDate(first.toDate());
        GtfsDatabase.Companion.get(context).setOtpEndDate(first.plusDays(6).toDate());
        TripPlannerSearchActivity search = openSearch(new Intent(context, TripPlannerSearchActivity.class)
                .putExtra("param_to_lat", TO_LAT).putExtra("param_to_lon", TO_LON).putExtra("param_from_lat", FROM_LAT)
                .putExtra("param_from_lon", FROM_LON).putExtra("param_address_string", "Tatary"));
        DateTime asked = new DateTime(listed(search).get(listed(search).size() - 1).legs.get(0).startTime); // the walk: when asked
        // Of the days today+10 to today+16, only today+14 shares today's weekday, so that is the
        // one date these checks accept, at 06:40.
        assertEquals(LocalDate.now().getDayOfWeek(), asked.getDayOfWeek());
        assertFalse(asked.toLocalDate().isBefore(first));
        assertTrue(asked.toLocalDate().isBefore(first.plusDays(7)));
        assertEquals(6 * 60 + 40, asked.getMinuteOfDay());
    }

    /**
     * Creates and binds a throwaway holder with a bare FrameLayout as parent, so a row's texts can
     * be read without laying out the planner's list; view type 0 is used for every position.
     */
    static String row(TripItineraryAdapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tripPlannerItineraryNameTextView)).getText() + " / "
                + ((TextView) holder.itemView.findViewById(R.id.tripPlannerItineraryDescriptionTextView)).getText();
    }

    /**
     * The 1e-9 degree tolerance means the values must match apart from floating-point rounding.
     */
    static void assertNear(double lat, double lon, LatLng p) {
        assertEquals(lat, p.latitude, 1e-9);
        assertEquals(lon, p.longitude, 1e-9);
    }

    /** Encoded polylines: 5-bit chunks from '?', low bit = sign, deltas of 1e-5 degrees (Google's example). */
    @Test
    public void polylineDecoding() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TripPlannerFragment planner = openPlanner(host);
        // The legs are built by hand and passed straight to onActivityResult, bypassing the search
        // screen.
        LegPoint a = new LegPoint("A", "", "", 38.5, -120.2, 0, 0);
        LegPoint b = new LegPoint("B", "", "", 43.252, -126.453, 0, 0);
        ArrayList<Leg> legs = new ArrayList<>();
        // The last argument is the encoded geometry; the decoded points must start at a and end at
        // b.
        legs.add(new Leg(new Date(0), new Date(60000), 5, "", -1, "", "", "", "", a, b, "_p~iF~ps|U_ulLnnqC_mqNvxq`@"));
        planner.onActivityResult(1, Activity.RESULT_OK, itinerary(legs));
        List<LatLng> points = planner.googleMap.getPolylines().get(0).getPoints();
        assertEquals(3, points.size());
        assertNear(38.5, -120.2, points.get(0));
        assertNear(40.7, -120.95, points.get(1));
        assertNear(43.252, -126.453, points.get(2));
        // a walk alone: its start and its end marked
        assertEquals(2, planner.googleMap.getMarkers().size());
        // Marker 1 sits at the walk's end, b.
        assertNear(43.252, -126.453, planner.googleMap.getMarkers().get(1).getPosition());

        // A second leg with an empty encoding must still get its own polyline, with no points.
        legs.add(new Leg(new Date(0), new Date(60000), 0, "", -1, "", "", "", "", b, b, ""));
        planner.onActivityResult(1, Activity.RESULT_OK, itinerary(legs));
        assertTrue(planner.googleMap.getPolylines().get(1).getPoints().isEmpty());
    }

    private static Intent itinerary(ArrayList<Leg> legs) {
        // Wraps a copy of legs, so later additions to the caller's list don't reach an itinerary
        // that was already sent.
        return new Intent().putExtra("itinerary", new Itinerary(60, 60, 0, 0, 5, 0, new ArrayList<>(legs)))
                .putExtra("fromAddress", "A").putExtra("toAddress", "B");
    }
}
