/*
 * Runs GtfsDatabase queries against the installed sample timetable, with the clock frozen at noon.
 * The tests cover departure waits, night service past 24:00, calendar fallback, nearby stops,
 * search, route and shape lookups, and a missing database file. await turns each asynchronous call
 * synchronous by waiting on its result callback. Helpers reduce routes and stops to strings and
 * ids for comparison.
 */
package app.ui.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import com.google.android.gms.maps.model.LatLng;

import it.briderix.busuniversal.model.Agency;
import it.briderix.busuniversal.model.Route;
import it.briderix.busuniversal.model.Stop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GtfsDatabaseTest {
    private Context context;
    private GtfsDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // noon of the latest day up to today whose clock runs evenly from yesterday to tomorrow: each time below exists
        DateTimeZone zone = DateTimeZone.getDefault();
        LocalDate day = LocalDate.now();
        while (zone.getOffset(day.minusDays(1).toDateTimeAtStartOfDay()) != zone.getOffset(day.plusDays(1).toDateTimeAtStartOfDay())) day = day.minusDays(1);
        // Freezes Joda's clock; every LocalDate.now() and DateTime.now() below reads this noon.
        DateTimeUtils.setCurrentMillisFixed(day.toDateTime(new LocalTime(12, 0)).getMillis());
        // Installed after the clock is fixed, so the shifted timetable week starts the day before
        // the frozen day.
        db = SampleTimetable.install(context);
    }

    @After
    public void tearDown() {
        // Restores the system clock so the frozen time does not leak into other test classes.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Starts the job (a returned thread is started) and waits for its callback's value. */
    private static <T> T await(Function<Function1<T, Unit>, Thread> job) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The callback stores the value and opens the latch. A job that starts its own work
        // returns null instead of a thread.
        Thread thread = job.apply(value -> { result.set(value); done.countDown(); return Unit.INSTANCE; });
        if (thread != null) thread.start();
        // Fails after 20 seconds instead of hanging when no callback comes.
        assertTrue("callback", done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    /** "name waits" per route, e.g. "8 [29, 89, 116]". */
    private List<String> routes(String stopId, DateTime at) throws InterruptedException {
        // loadRoutes takes a java.util.Date and starts its own work, so the job returns no thread.
        ArrayList<Route> routes = await(cb -> { db.loadRoutes(stopId, at.toDate(), cb); return null; });
        return routes.stream().map(r -> r.shortname + " " + r.times.stream().map(t -> t.waitingMinutes)
                .collect(Collectors.toList())).collect(Collectors.toList());
    }

    private static DateTime at(LocalDate day, int hour, int minute) {
        return day.toDateTime(new LocalTime(hour, minute));
    }

    private static List<String> ids(List<Stop> stops) {
        return stops.stream().map(s -> s.id).collect(Collectors.toList());
    }

    @Test
    public void loadRoutesGivesAtMostThreeWaitsUnderFourHours() throws Exception {
        LocalDate today = LocalDate.now();
        // At 7:30, route 8 leaves at 7:59, 8:59 and 9:26, giving waits of 29, 89 and 116.
        assertEquals(Arrays.asList("8 [29, 89, 116]", "18 [36]"), routes("1003", at(today, 7, 30)));
        // 19:59 is 239 minutes away, 20:26 is 266
        assertEquals(Arrays.asList("8 [59, 239]", "18 [66, 129]"), routes("1003", at(today, 16, 0)));
    }

    @Test
    public void loadRoutesAcrossMidnightTakesYesterdaysTimesPast24() throws Exception {
        LocalDate today = LocalDate.now();
        // From 23:30 yesterday, the night route's 23:36, 24:06 and 24:36 give waits of 6, 36 and
        // 66.
        assertEquals(Arrays.asList("N1 [6, 36, 66]"), routes("1003", at(today.minusDays(1), 23, 30)));
        // today has no night service: N1 comes from yesterday's 24:36 and 25:06
        assertEquals(Arrays.asList("8 []", "18 []", "N1 [16, 46]"), routes("1003", at(today, 0, 20)));
    }

    @Test
    public void loadRoutesFallsBackToTheWeekdayOutsideTheCalendar() throws Exception {
        // Four weeks ahead lies outside the calendar, so the same weekday within it answers with
        // the 7:30 results above.
        assertEquals(Arrays.asList("8 [29, 89, 116]", "18 [36]"), routes("1003", at(LocalDate.now().plusWeeks(4), 7, 30)));
        // An unknown stop gives an empty list rather than null.
        assertEquals(Arrays.asList(), routes("nope", at(LocalDate.now(), 7, 30)));
    }

    @Test
    public void nearbyStopsAreSortedWithDistances() throws Exception {
        // The search point is stop 1003's own position, hence its distance of 0.
        ArrayList<Stop> stops = await(cb -> new NearbyStopsThread(db, 500, 51.2484, 22.5582, cb));
        assertEquals(Arrays.asList("1003", "1002"), ids(stops));
        assertEquals(0, stops.get(0).distance);
        assertTrue(stops.get(1).distance > 200 && stops.get(1).distance < 260);
        assertEquals("1002", stops.get(1).busStopId);
        assertEquals("8, 18", stops.get(1).routes);
        // The limit variant with a limit of 1 keeps one stop of the two.
        assertEquals(1, this.<ArrayList<Stop>>await(cb -> new NearbyStopsLimitThread(db, 500, 51.2484, 22.5582, 1, cb)).size());
    }

    @Test
    public void searchTextWithAQuoteStaysInsideTheSql() throws Exception {
        // A single quote in the search text must not break the query; the result is simply empty.
        assertEquals(Arrays.asList(), ids(await(cb -> new StopSearchThread(db, "O'Hare", cb))));
    }

    @Test
    public void agencyRoutesOnePerShortNameAndHeadsign() throws Exception {
        ArrayList<Route> routes = await(cb -> { db.loadRoutesForAgency("ZTM", cb); return null; });
        // Five distinct name-and-headsign pairs plus a size of 5 show that no pair comes back
        // twice.
        assertEquals(new HashSet<>(Arrays.asList("18 Czechów", "18 Węglin", "8 Tatary", "8 Felin", "N1 Ponikwoda")),
                routes.stream().map(r -> r.shortname + " " + r.headsign).collect(Collectors.toSet()));
        assertEquals(5, routes.size());
    }

    @Test
    public void routeIsLookedUpByStopAndShortName() throws Exception {
        // Stop 1003 is served by route 18, so the lookup gives R18 with one of its trips.
        Route route = await(cb -> new RouteLookupThread(db, cb, "1003", "18"));
        assertEquals("R18", route.id);
        assertTrue(route.tripId.startsWith("18-"));
        // The lookup gives null, not an error, when route 18 has no match at stop 2011.
        assertNull(await(cb -> new RouteLookupThread(db, cb, "2011", "18")));
    }

    @Test
    public void shapePointsComeInOrder() throws Exception {
        ArrayList<LatLng> points = await(cb -> new ShapePointsThread(db, cb, "8-0-0550"));
        // Nine points, with the first two latitudes descending, so order follows the shape
        // sequence rather than the coordinates.
        assertEquals(9, points.size());
        assertEquals(51.231, points.get(0).latitude, 1e-9);
        assertEquals(51.229, points.get(1).latitude, 1e-9);
        assertEquals(22.5998, points.get(8).longitude, 1e-9);
        // A trip without shape points gives an empty list rather than null.
        assertEquals(0, this.<ArrayList<LatLng>>await(cb -> new ShapePointsThread(db, cb, "18-0-0700")).size());
    }

    @Test
    public void missingDatabaseFileGivesNull() throws Exception {
        // The assert also catches a file that was never installed.
        assertTrue(new File(context.getFilesDir(), "gtfs_lublin.db").delete());
        GtfsDatabase none = DatabaseFactory.INSTANCE.invoke(context);
        assertNull(none.queryStops("SELECT * FROM stops", null));
        // Every query path reports the missing file with null, whether it returns directly or
        // through a callback.
        assertNull(await(cb -> { none.loadRoutes("1003", new java.util.Date(), cb); return null; }));
        assertNull(await(cb -> new AgencyQueryThread(none, cb)));
        assertNull(await(cb -> new TripStopsThread(none, "8-0-0550", cb)));
    }

    @Test
    public void invalidRowsAreSkipped() throws Exception {
        // Opens the file behind GtfsDatabase to add rows the readers must drop: a stop with an
        // empty code, plus an agency and a route each with an empty field, and a trip on that
        // route.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(new File(context.getFilesDir(), "gtfs_lublin.db").getPath(), null, 0);
        ContentValues stop = new ContentValues();
        stop.put("stop_id", "1099"); stop.put("stop_code", ""); stop.put("stop_name", "No code");
        stop.put("stop_lat", 51.2484); stop.put("stop_lon", 22.5583);
        raw.insert("stops", null, stop);
        raw.execSQL("INSERT INTO agency VALUES ('X', '', 'u', 'tz')");
        raw.execSQL("INSERT INTO routes VALUES ('RX', 'ZTM', '', 'no name', '3', '')");
        raw.execSQL("INSERT INTO trips VALUES ('RX', 'D', 'X-1', 'Zamek', 0, NULL)");
        raw.close();
        // Stop 1099 lies about 7 m from the search point yet is absent, because its stop_code is
        // empty.
        assertEquals(Arrays.asList("1003", "1002"), ids(await(cb -> new NearbyStopsThread(db, 500, 51.2484, 22.5582, cb))));
        // Still one agency and five routes, so the added agency and route RX are not counted.
        assertEquals(1, this.<ArrayList<Agency>>await(cb -> new AgencyQueryThread(db, cb)).size());
        assertEquals(5, this.<ArrayList<Route>>await(cb -> { db.loadRoutesForAgency("ZTM", cb); return null; }).size());
    }

    @Test
    public void nowOutsideTheValidityMovesToTheSameWeekdayAndTime() {
        DateTime inside = DateTime.now();
        // Today lies inside the installed week, so the time comes back unchanged.
        assertEquals(inside, GtfsDatabaseKt.currentDateTimeUpdated(inside));
        // Forty days on is past the week's end, so the result moves back to the same weekday and
        // time inside the week.
        DateTime later = inside.plusDays(40).withTime(14, 5, 0, 0);
        DateTime moved = GtfsDatabaseKt.currentDateTimeUpdated(later);
        assertEquals(later.getDayOfWeek(), moved.getDayOfWeek());
        assertEquals(later.toLocalTime(), moved.toLocalTime());
        assertFalse(moved.toLocalDate().isBefore(LocalDate.now().minusDays(1)));
        assertFalse(moved.toLocalDate().isAfter(LocalDate.now().plusDays(5)));
        // From 23:50, 00:10 is taken as the next day's, giving 20 minutes rather than a negative
        // wait.
        assertEquals(20, DateUtils.minutesUntil("00:10", inside.withTime(23, 50, 0, 0).toDate()));
    }
}
