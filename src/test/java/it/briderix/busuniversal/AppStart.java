/*
 * Drives one full start of the app under Robolectric. The static helpers build the app's outside
 * world through system properties and Android shadows. stageFirebase writes the announced
 * timetable and its archive, SchedulesServer and TripPlannerServer answer the two web services,
 * and atPlacLitewski feeds a GPS fix. start then builds MainActivity and uses waitUntil with quiet
 * to let background work settle. It saves a screenshot, prints the visible texts and menu titles,
 * and walks every menu item and two Back presses, checking the fragment, the toolbar title and
 * banner reloads. The finally block stops both servers and clears every property it set, so later
 * tests in the same JVM do not inherit them.
 */
package it.briderix.busuniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.AgenciesFragment;
import app.ui.BusStopFragment;
import app.ui.ManageFragment;
import app.ui.MapFragment;
import app.ui.TestSingletons;
import app.ui.TripPlannerFragment;
import app.ui.data.SampleTimetable;

import com.intentsoftware.addapptr.AATKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.SchedulesServer;
import standin.TripPlannerServer;

/**
 * The README's start: the stand-in servers up, the Firebase stand-ins pointed at files under the build
 * directory, the sample timetable installed and the device at Plac Litewski; MainActivity starts, its home screen is
 * saved as start/home.png under the build directory and its texts printed; then each menu item opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    public static final String ARCHIVE = "gtfs_lublin.zip";

    /** name under target/start/. */
    public static File out(String name) {
        // The path is relative to the working directory, so a run from the project root writes
        // under target/start. mkdirs lets callers write at once, even to nested names such as
        // storage/transit-data.example/….
        File file = new File(System.getProperty("user.dir"), "target/start/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * The remote database (firebase.database.json) announces the timetable ARCHIVE at revision; the storage folder
     * (firebase.storage.dir) holds that archive with db zipped in it, or no archive when db is null.
     */
    public static void stageFirebase(File db, int revision) throws IOException {
        File archive = out("storage/transit-data.example/" + ARCHIVE);
        // Deleted first so that a call with db null leaves no archive from an earlier run;
        // File.length then reports 0 for the announced size.
        archive.delete();
        if (db != null) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                // The archive holds one entry with db's bytes; Files.copy throws if db does not
                // exist yet.
                zip.putNextEntry(new ZipEntry("gtfs_lublin.db"));
                Files.copy(db.toPath(), zip);
            }
        }
        // Validity runs from yesterday to five days after today, seven days in all, so today
        // always falls inside. For a day D, start is D and end is D+6, both formatted as yyyyMMdd.
        LocalDate day = LocalDate.now().minusDays(1);
        String start = day.toString("yyyyMMdd"), end = day.plusDays(6).toString("yyyyMMdd");
        String json = "{\"GTFS_NEW\": {\"name\": \"" + ARCHIVE + "\", \"revision\": " + revision + ", \"size\": "
                + archive.length() + ", \"start_date\": \"" + start + "\", \"end_date\": \"" + end
                + "\", \"otp_start_date\": \"" + start + "\", \"otp_end_date\": \"" + end + "\"}}";
        File file = out("database.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.json", file.getPath());
        System.setProperty("firebase.storage.dir", out("storage").getPath());
    }

    /** The schedules service setting points at a closed port on this machine: its requests fail at once. */
    public static void noSchedulesService() throws IOException {
        // Port 0 lets the system pick a free loopback port. The socket closes when the block ends,
        // so nothing listens there and connections are refused at once.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            System.setProperty("busuniversal.schedules.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /** The device's GPS is on and places it at Plac Litewski (stop 1003). */
    public static void atPlacLitewski(Application app) {
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.2484);
        here.setLongitude(22.5582);
        here.setTime(System.currentTimeMillis());
        // FusedLocationProviderClient in these tests reads and listens only to the GPS provider.
        // This fix therefore reaches the app both as its last known location and as its next
        // update.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
    }

    /** Runs the main looper until done holds (worker threads and Fuel answers included), at most 10 s. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of one idle and a 10 ms sleep, about 10 s in all. Each idle runs
        // whatever the main looper has due, such as callbacks posted by workers, and the sleep
        // lets worker threads advance.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check after the loop: a condition that turned true in the final round
        // still passes, and a timeout fails with an AssertionError.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * No other thread runs the app's code or a Fuel request, or is just starting, and then the main looper has nothing
     * due: threads first, as a worker may post to the main looper just before it ends.
     */
    public static boolean quiet() {
        // A thread counts as busy when any of its frames belongs to app.ui, it.briderix or
        // com.github.kittinunf. A thread named Thread-… with no frames yet also counts as busy.
        // The calling thread is skipped, and the main looper's idleness is checked only after
        // every thread passes.
        return Thread.getAllStackTraces().entrySet().stream().allMatch(e -> e.getKey() == Thread.currentThread()
                || (e.getValue().length > 0 || !e.getKey().getName().startsWith("Thread-")) && Arrays.stream(e.getValue())
                        .noneMatch(f -> f.getClassName().matches("(app\\.ui|it\\.briderix|com\\.github\\.kittinunf)\\..*")))
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void printTexts(View view) {
        // Walks the view tree depth-first, printing only shown, non-empty texts, each indented by
        // two spaces.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSingletons.reset(app);
        File db = new File(app.getFilesDir(), "gtfs_lublin.db");
        // The timetable must be installed before stageFirebase, which zips db and so needs the
        // file in place. Revision 2 is the number the database JSON announces.
        SampleTimetable.install(app);
        stageFirebase(db, 2);
        // 10 is the age this server reports; the assertion below expects it stored with AGE_OFFSET
        // added.
        SchedulesServer schedules = new SchedulesServer(db, 10).start();
        TripPlannerServer planner = new TripPlannerServer(db).start();
        try {
            // The service URLs are set before the activity is built, so they are in place when
            // MainActivity starts.
            System.setProperty("busuniversal.schedules.url", schedules.url());
            System.setProperty("busuniversal.planner.url", planner.url());
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            atPlacLitewski(app);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The schedules service's age number is stored plus 376 for RouteFetcher.
            waitUntil(() -> app.getSharedPreferences("config.sava", 0).contains("AgeValue"));
            assertEquals(10 + SchedulesServer.AGE_OFFSET, app.getSharedPreferences("config.sava", 0).getInt("AgeValue", 0));
            assertTrue(content(activity) instanceof BusStopFragment);

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes Canvas
            // draw real pixels, so home.png shows the actual screen.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream png = new FileOutputStream(out("home.png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Home screen (" + out("home.png") + "):");
            printTexts(root);
            Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++) System.out.println("  menu: " + menu.getItem(i).getTitle());

            // Each menu item opens its screen; map, planner and manage reload their banner placement. Manage is
            // titled so in the toolbar, the other screens with the app's name; Back returns to Manage, then the planner.
            TextView title = activity.findViewById(R.id.toolbar_title_text_view);
            // Each row holds a menu item id, the expected fragment class and a banner placement;
            // placement 0 skips the reload checks. The row order builds the back stack that the
            // Back loop walks afterwards.
            Object[][] screens = {{R.id.menu_favorites, BusStopFragment.class, 0}, {R.id.menu_agencies, AgenciesFragment.class, 1},
                    {R.id.menu_map, MapFragment.class, 1}, {R.id.menu_planner, TripPlannerFragment.class, 2},
                    {R.id.menu_manage, ManageFragment.class, 1}, {R.id.menu_nearby, BusStopFragment.class, 0}};
            for (Object[] screen : screens) {
                int placement = (Integer) screen[2];
                // Read before the click so the check after it sees exactly one reload: 3 before
                // means 4 are expected after.
                int reloads = AATKit.getReloadCount(placement);
                assertTrue(shadowOf(activity).clickMenuItem((Integer) screen[0]));
                waitUntil(() -> quiet() && content(activity).getClass() == screen[1] && (placement == 0 || AATKit.getReloadCount(placement) != reloads));
                assertEquals(screen[1], content(activity).getClass());
                if (placement > 0) assertEquals(reloads + 1, AATKit.getReloadCount(placement));
                assertTitle(activity, title);
            }
            for (Class<?> back : Arrays.asList(ManageFragment.class, TripPlannerFragment.class)) {
                activity.onBackPressed();
                waitUntil(() -> quiet() && content(activity).getClass() == back);
                assertTitle(activity, title);
            }
        } finally {
            schedules.stop();
            planner.stop();
            System.clearProperty("busuniversal.schedules.url");
            System.clearProperty("busuniversal.planner.url");
            System.clearProperty("firebase.database.json");
            System.clearProperty("firebase.storage.dir");
        }
    }

    private static void assertTitle(MainActivity activity, TextView title) {
        // On Manage, the title text must be the manage title and the title view must be visible.
        // On every other screen the text must be the app name, and visibility is not checked.
        boolean manage = content(activity) instanceof ManageFragment;
        assertEquals(activity.getString(manage ? R.string.manage_title : R.string.app_name), title.getText().toString());
        assertTrue(!manage || title.isShown());
    }

    private static Fragment content(MainActivity activity) {
        // The fragment now in the flContent container, or null before one has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }
}
