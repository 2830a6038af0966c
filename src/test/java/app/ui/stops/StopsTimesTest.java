/*
 * Robolectric tests of nearby stops, stop search, pick mode, favourites and a stop's departure
 * times, all on the sample timetable with Joda time pinned to 06:50 today. open puts fragments
 * into a plain AppCompatActivity. Results arrive asynchronously and are awaited with await, which
 * runs main-looper tasks one at a time and sleeps between rounds so worker threads can finish. The
 * times tests start a SchedulesServer over a database file and point the app at it through a
 * system property. They may also store AgeValue in preferences; without it no realtime times
 * appear. tearDown stops the server and restores the clock.
 */
package app.ui.stops;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.BusStopFragment;
import app.ui.TestSingletons;
import app.ui.TimesAdapter;
import app.ui.TimesFragment;
import app.ui.TripFragment;
import app.ui.data.FavoritesStore;
import app.ui.data.SampleTimetable;
import it.briderix.busuniversal.AppStart;
import it.briderix.busuniversal.model.Route;
import it.briderix.busuniversal.model.RouteTime;
import it.briderix.busuniversal.model.Stop;
import it.turutu.buslublin.R;
import standin.SchedulesServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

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

/** Nearby stops, search, a stop's routes, pick mode; favourites; stop times, on the sample timetable. */
@RunWith(RobolectricTestRunner.class)
public class StopsTimesTest {
    // 06:50 today: at Plac Litewski (1003) route 8 leaves at 06:59, 07:59, 08:59 and 18 at 07:09, 08:06
    private final long now = LocalDate.now().toDateTime(new LocalTime(6, 50)).getMillis();
    /**
     * Its id is expected first in the nearby and search results, and the times tests open it.
     */
    private final Stop placLitewski = new Stop("1003", "03", "Plac Litewski", "centrum", "1003", -1, 51.2484, 22.5582, "8, 18, N1");
    private Application app;
    private AppCompatActivity activity;
    /**
     * Set only by the times helper, so tearDown stops it only when present.
     */
    private SchedulesServer server;

    @Before
    public void setUp() {
        // Pinned before anything loads, so minute counts stay fixed: route 8 at 06:59 shows as 9'.
        DateTimeUtils.setCurrentMillisFixed(now);
        app = RuntimeEnvironment.getApplication();
        TestSingletons.reset(app);
        SampleTimetable.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        System.clearProperty("busuniversal.schedules.url");
        if (server != null) server.stop();
    }

    @Test
    public void nearbyStopsNearestFirstAndAStopsRoutesWithNextTime() throws Exception {
        // Places the device at the stop, so that stop comes first at 0 m.
        AppStart.atPlacLitewski(app);
        BusStopFragment f = open(BusStopFragment.newInstance(false));
        // Waits until the list actually shows the loaded adapter, not just until the fragment
        // holds one.
        await(() -> f.getAdapter() != null && f.recyclerView.getAdapter() == f.getAdapter());
        List<Stop> stops = f.getAdapter().displayedStops;
        assertEquals("1003", stops.get(0).id);
        assertEquals("0 m", text(row(f.recyclerView, 0), R.id.stopsItemDistanceTextView));
        assertTrue(stops.size() > 1);
        // Distances never decrease down the list.
        for (int i = 1; i < stops.size(); i++) assertTrue(stops.get(i - 1).distance <= stops.get(i).distance);

        View row = row(f.recyclerView, 0);
        // Clicking a stop loads its routes asynchronously into routeList.
        row.performClick();
        await(() -> stops.get(0).routeList != null);
        View route = row(row.findViewById(R.id.stopsItemRoutesRecyclerView), 0);
        assertEquals("8", text(route, R.id.stop_route_tv));
        assertEquals("9'", text(route, R.id.time_tv));
        // Tapping a route opens the trip screen marked as coming from a stop, with a transition
        // name built from the row.
        route.performClick();
        Fragment trip = shownFragment();
        assertTrue(trip instanceof TripFragment);
        assertTrue(trip.requireArguments().getBoolean("param_fromstop"));
        assertEquals("tv-0-0", trip.requireArguments().getString("param_transition_name1"));
    }

    @Test
    public void locationOffShowsStatusThenAPullAfterItIsOnListsTheStops() throws Exception {
        // With location services off, the status text gives the disabled message and no stops are
        // listed.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        BusStopFragment f = open(BusStopFragment.newInstance(false));
        await(() -> f.statusText.getText().length() > 0);
        assertEquals(app.getString(R.string.no_near_stops_location_disabled), f.statusText.getText().toString());

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        AppStart.atPlacLitewski(app);
        // After location is turned on, a pull reloads; the wait also needs the spinner to have
        // stopped.
        pull(f.swipeRefresh);
        await(() -> f.getAdapter() != null && f.recyclerView.getAdapter() == f.getAdapter() && !f.swipeRefresh.isRefreshing());
        assertEquals("1003", f.getAdapter().displayedStops.get(0).id);
    }

    @Test
    public void searchByNamePrefixAndIdPrefix() throws Exception {
        BusStopFragment f = open(BusStopFragment.newInstance(false));
        // The name prefix pla matches only Plac Litewski, and the id prefix 20 matches 2007 to
        // 2012 in that order.
        search(f, "pla", "1003");
        search(f, "20", "2007", "2008", "2009", "2010", "2011", "2012");
        // Row 1 is 2008; tapping its name opens its times screen with name-1 as the transition
        // name.
        row(f.recyclerView, 1).findViewById(R.id.stopsItemNameTextView).performClick();
        Fragment times = shownFragment();
        assertEquals("2008", ((Stop) times.requireArguments().getParcelable("param_stop")).id);
        assertEquals("name-1", times.requireArguments().getString("param_transition_name2"));
    }

    @Test
    public void pickModeHandsTheStopIdBack() throws Exception {
        Target target = new Target();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        BusStopFragment f = BusStopFragment.newInstance(false);
        // In pick mode with target request code 7, a tap hands the stop id back through
        // onActivityResult.
        f.setPickMode(true);
        f.setTargetFragment(target, 7);
        open(f);
        search(f, "Zam", "1004");
        row(f.recyclerView, 0).performClick();
        assertEquals(7, target.code);
        assertEquals("1004", target.data.getStringExtra("stopId"));
    }

    @Test
    public void starAddsSurvivesRestartRemovesAndStopsAt50() throws Exception {
        BusStopFragment f = open(BusStopFragment.newInstance(false));
        search(f, "pla", "1003");
        View star = row(f.recyclerView, 0).findViewById(R.id.stopsItemFavoritesButton);
        star.performClick();
        // A new FavoritesStore reads the saved state, so these checks prove that the star
        // persists.
        assertTrue(new FavoritesStore(app).isFavorite("1003"));
        star.performClick();
        assertFalse(new FavoritesStore(app).isFavorite("1003"));

        FavoritesStore store = FavoritesStore.holder.get(app);
        // Fills the shared store to 50; the star must then refuse a 51st and keep the empty icon.
        for (int i = 0; i < 50; i++) store.favorites.add(new Stop("x" + i, "", "x", "", "", -1, 0, 0, ""));
        store.saveFavorites();
        star.performClick();
        assertEquals(50, new FavoritesStore(app).favorites.size());
        assertFalse(store.isFavorite("1003"));
        assertEquals(R.drawable.ic_star_empty, shadowOf(star.getBackground()).getCreatedFromResId());
    }

    @Test
    public void editModeRemovesARow() throws Exception {
        FavoritesStore store = FavoritesStore.holder.get(app);
        store.favorites.addAll(Arrays.asList(placLitewski, new Stop("1004", "04", "Zamek", "", "1004", -1, 0, 0, "8")));
        store.saveFavorites();
        BusStopFragment f = open(BusStopFragment.newInstance(true));
        await(() -> f.getAdapter() != null && f.recyclerView.getAdapter() == f.getAdapter());
        // Here the star on row 0 removes Plac Litewski from both the list and the saved
        // favourites.
        row(f.recyclerView, 0).findViewById(R.id.stopsItemFavoritesButton).performClick();
        assertEquals(1, f.recyclerView.getAdapter().getItemCount());
        assertEquals("1004", new FavoritesStore(app).favorites.get(0).id);
        assertEquals(1, new FavoritesStore(app).favorites.size());
    }

    @Test
    public void plannedFirstThenRealtimeMergedAndPullRefreshes() throws Exception {
        TimesFragment f = times(true);
        await(() -> shown(f) != null);
        // Planned times come first: 9, 69 and 129 minutes, that is 06:59, 07:59 and 08:59 counted
        // from 06:50.
        assertEquals(Arrays.asList(new RouteTime(9, false), new RouteTime(69, false), new RouteTime(129, false)), route(f, "8").times);
        await(() -> route(f, "8").times.get(0).isRealtime);
        Route eight = route(f, "8");
        // The realtime answer marks the first time as realtime, keeps the planned ones and adds a
        // later 156. It also sets a tripId, and route 18's first time becomes a realtime 19, which
        // is 07:09.
        assertEquals(Arrays.asList(new RouteTime(9, true), new RouteTime(69, false), new RouteTime(129, false), new RouteTime(156, false)), eight.times);
        assertNotEquals("", eight.tripId);
        assertEquals(new RouteTime(19, true), route(f, "18").times.get(0));
        // The first time slot is drawn in the realtime colour and the second in the planned
        // colour.
        View row = row(f.timesRecyclerView, shown(f).indexOf(eight));
        assertEquals("9'", text(row, R.id.timesItemTime1TextView));
        assertEquals(app.getColor(R.color.realtimeColor), ((TextView) row.findViewById(R.id.timesItemTime1TextView)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.plannedColor), ((TextView) row.findViewById(R.id.timesItemTime2TextView)).getCurrentTextColor());

        // A pull must start a refresh that finishes and stops the spinner.
        pull(f.swipeContainer);
        await(() -> !f.swipeContainer.isRefreshing());
    }

    @Test
    public void withoutAgeValueThePlannedListStays() throws Exception {
        TimesFragment f = times(false);
        // AppStart.quiet is part of the wait, so that the absence of realtime isn't just a fetch
        // still running.
        await(() -> shown(f) != null && AppStart.quiet()); // the load and any fetch have finished
        assertEquals(Arrays.asList("18", "8"), shown(f).stream().map(r -> r.shortname).sorted().collect(Collectors.toList()));
        assertTrue(shown(f).stream().allMatch(r -> r.times.stream().noneMatch(t -> t.isRealtime)));
    }

    @Test
    public void withoutDatabaseRealtimeAlone() throws Exception {
        File db = new File(app.getFilesDir(), "gtfs_lublin.db");
        File copy = new File(app.getCacheDir(), "server.db");
        // The server keeps a copy, so only the app loses its database; the list must then hold
        // realtime times alone, with an empty route id.
        Files.copy(db.toPath(), copy.toPath());
        assertTrue(db.delete());
        TimesFragment f = times(true, copy);
        await(() -> shown(f) != null);
        assertEquals(new RouteTime(9, true), route(f, "8").times.get(0));
        assertEquals("", route(f, "8").id);
    }

    /**
     * Records what pick mode sends: the request code and the result intent.
     */
    public static class Target extends Fragment {
        int code;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            code = requestCode;
            this.data = data;
        }
    }

    private TimesFragment times(boolean age) throws Exception {
        return times(age, new File(app.getFilesDir(), "gtfs_lublin.db"));
    }

    private TimesFragment times(boolean age, File db) throws Exception {
        // The server's clock is fixed at the pinned time, so its answers line up with the planned
        // 06:50 view.
        server = new SchedulesServer(db, 5, Clock.fixed(Instant.ofEpochMilli(now), ZoneId.systemDefault())).start();
        System.setProperty("busuniversal.schedules.url", server.url());
        // AgeValue is written only when age is true, as 5 plus AGE_OFFSET; commit writes it before
        // the fragment opens.
        if (age) app.getSharedPreferences("config.sava", 0).edit().putInt("AgeValue", 5 + SchedulesServer.AGE_OFFSET).commit();
        return open(TimesFragment.newInstance(placLitewski, "n", "m"));
    }

    /**
     * Returns null until an adapter is set, which the await conditions treat as not loaded yet.
     */
    private static List<Route> shown(TimesFragment f) {
        TimesAdapter adapter = (TimesAdapter) f.timesRecyclerView.getAdapter();
        return adapter == null ? null : adapter.routes;
    }

    /**
     * findFirst().get() throws when no route has that short name, which fails the test.
     */
    private static Route route(TimesFragment f, String shortname) {
        return shown(f).stream().filter(r -> r.shortname.equals(shortname)).findFirst().get();
    }

    /**
     * Uses replace with a back stack and runs it at once, so the fragment's view exists on return
     * and shownFragment can later find the screens it opens.
     */
    private <F extends Fragment> F open(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    private Fragment shownFragment() {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Waits until the displayed ids equal the wanted ids exactly and in order, and until the list
     * shows that adapter.
     */
    private void search(BusStopFragment f, String text, String... ids) throws Exception {
        ((EditText) f.requireView().findViewById(R.id.stopsSearchEditText)).setText(text);
        List<String> want = Arrays.asList(ids);
        await(() -> f.getAdapter() != null && f.getAdapter().displayedStops.stream().map(s -> s.id).collect(Collectors.toList()).equals(want)
                && f.recyclerView.getAdapter() == f.getAdapter());
    }

    /**
     * A finger drags the list 600 px down and lifts: the spinner must take the pull. Robolectric runs no view animation
     * to its end, so the refresh listener that the spinner's animation calls then is called here.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The exact 1080 by 1600 layout puts the touch points inside the view.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1080, 1600);
        long start = android.os.SystemClock.uptimeMillis();
        // Eight events 50 ms apart: down at y 100, moves to 200 through 700, then up at 700, since
        // Math.min caps i at 6.
        for (int i = 0; i <= 7; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(start, start + 50L * i, action, 500, 100 + 100 * Math.min(i, 6), 0));
        }
        assertTrue("the pull reached the spinner", layout.isRefreshing());
        // Reads SwipeRefreshLayout's private mListener field by reflection.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Runs main-looper tasks one by one, waiting for worker threads, until done holds (10 s at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Running one task at a time lets done be checked between tasks, so a state that a later
        // task would replace is still seen; when idle, the loop sleeps 10 ms and tries again.
        for (int i = 0; i < 1000; i++) {
            while (!done.getAsBoolean()) {
                if (shadowOf(getMainLooper()).isIdle()) break;
                shadowOf(getMainLooper()).runOneTask();
            }
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static View row(RecyclerView list, int position) {
        // The AT_MOST height lets the list size itself to its content, up to 1920, and the layout
        // that follows makes the holder findable.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
