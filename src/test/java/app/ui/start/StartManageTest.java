/*
 * Robolectric tests of first-start onboarding, the timetable download from Manage, Manage's other
 * rows, and remote config. setUp resets singletons, installs the sample timetable as revision 1
 * and calls noSchedulesService. Downloads come from Firebase data that stageFirebase stages under
 * a given revision, and tearDown clears the system properties pointing at that data. The download
 * helper deletes the database and syncs before starting OnboardingActivity, so its button always
 * has something to fetch. assertErrorAndNoDatabase is the shared check that a failed download
 * leaves no file and an unchanged revision.
 */
package app.ui.start;

import static it.briderix.busuniversal.AppStart.ARCHIVE;
import static it.briderix.busuniversal.AppStart.atPlacLitewski;
import static it.briderix.busuniversal.AppStart.noSchedulesService;
import static it.briderix.busuniversal.AppStart.stageFirebase;
import static it.briderix.busuniversal.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.TestSingletons;
import app.ui.TripFragment;
import app.ui.data.ActiveTrip;
import app.ui.data.ConfigCache;
import app.ui.data.GtfsDatabase;
import app.ui.data.SampleTimetable;

import it.briderix.busuniversal.MainActivity;
import it.briderix.busuniversal.OnboardingActivity;
import it.briderix.busuniversal.background.LocationUpdatesService;
import it.briderix.busuniversal.model.Route;
import it.briderix.busuniversal.model.Stop;
import it.turutu.buslublin.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Onboarding download, Manage's database and other rows, remote config. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class StartManageTest {
    private Application app;
    /**
     * The timetable file the app opens; tests delete it to force a download and check that it is
     * absent after a failure.
     */
    private File db;
    /**
     * Returned by install; used to sync, to reopen the database and to read savedRevision.
     */
    private GtfsDatabase gtfs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSingletons.reset(app);
        db = new File(app.getFilesDir(), "gtfs_lublin.db");
        gtfs = SampleTimetable.install(app);
        noSchedulesService();
    }

    @After
    public void tearDown() {
        // Clears every property the staging may have set, so later test classes reach neither the
        // staged files nor a schedules address.
        System.clearProperty("busuniversal.schedules.url");
        System.clearProperty("firebase.database.json");
        System.clearProperty("firebase.storage.dir");
    }

    /** Remote revision 7 announced, the archive staged (sample timetable, or none), onboarding's button clicked. */
    private OnboardingActivity download(boolean archive) throws Exception {
        // A null file stages revision 7 without any archive.
        stageFirebase(archive ? db : null, 7);
        // stageFirebase has already been given db, so db is deleted only after staging; the device
        // then looks as if it has no timetable.
        db.delete();
        // The sync has to run before onboarding starts, so that revision 7 is known when the
        // button is clicked.
        gtfs.syncFromFirebase();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        activity.findViewById(R.id.onboardingDownloadButton).performClick();
        return activity;
    }

    @Test
    public void onboardingDownloadsUnzipsAndSavesTheRevision() throws Exception {
        OnboardingActivity activity = download(true);
        // The dialog is taken right after the click, while the download is still running, so the
        // same dialog can be checked once the download ends.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(activity::isFinishing);
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertTrue(gtfs.openDatabaseIfNeeded());
        // Twelve stops, the sample timetable's count, show that the archive was unpacked into a
        // database that can be read.
        assertEquals(12, android.database.DatabaseUtils.queryNumEntries(gtfs.database, "stops"));
        assertEquals(7, gtfs.savedRevision);
        // The revision is stored as a string under Revision in database.save.
        assertEquals("7", app.getSharedPreferences("database.save", 0).getString("Revision", null));
    }

    private void assertErrorAndNoDatabase() throws Exception {
        // Waits for an alert that isn't the progress dialog; ProgressDialog is itself an
        // AlertDialog and would end the wait too early.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.database_download_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(db.exists());
        // The revision stays "1", its value before the attempt, so a failed download saves
        // nothing.
        assertEquals("1", app.getSharedPreferences("database.save", 0).getString("Revision", null));
    }

    @Test
    public void missingArchiveShowsTheErrorAndLeavesNoDatabase() throws Exception {
        download(false);
        assertErrorAndNoDatabase();
        // A missing archive gives the general download error message.
        assertEquals(app.getString(R.string.database_download_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void archiveThatIsNoZipShowsTheErrorAndLeavesNoDatabase() throws Exception {
        stageFirebase(null, 7);
        // A text file that isn't a zip is written at the archive's path, so the failure comes from
        // unpacking rather than from a missing download.
        Files.write(it.briderix.busuniversal.AppStart.out("storage/transit-data.example/" + ARCHIVE).toPath(), "no zip".getBytes());
        db.delete();
        gtfs.syncFromFirebase();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        activity.findViewById(R.id.onboardingDownloadButton).performClick();
        assertErrorAndNoDatabase();
    }

    /**
     * Opens Manage through the menu, then forgets activities started on the way, so clickRow sees
     * only what a row itself starts.
     */
    private MainActivity manage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_manage);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void withoutATimetableTheStartOpensTheFirstStepsThenListsTheNearbyStops() throws Exception {
        // Permission and a location at Plac Litewski let the stop list fill once a timetable
        // exists.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        atPlacLitewski(app);
        stageFirebase(db, 7);
        db.delete();
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        String started = "";
        // Drains every started intent, since more than one may be started, and collects their
        // components for the failure message.
        for (Intent intent; (intent = shadowOf(start.get()).getNextStartedActivity()) != null; ) started += intent.getComponent() + " ";
        assertTrue(started, started.contains(OnboardingActivity.class.getName()));

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        onboarding.findViewById(R.id.onboardingDownloadButton).performClick();
        waitUntil(onboarding::isFinishing);
        // Resuming after onboarding must fill the nearby-stops list, which is waited for below.
        start.pause().resume(); // back from the first steps
        RecyclerView list = start.get().findViewById(R.id.stopsRecyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
    }

    /**
     * Needs the row to be laid out; the class's tall-screen qualifiers keep rows 0 to 6 on screen.
     */
    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.manageRecyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Row 0 is the database row.
     */
    private static String status(MainActivity activity) {
        return ((TextView) row(activity, 0).findViewById(R.id.manageDatabaseStatusTextView)).getText().toString();
    }

    @Test
    public void manageShowsTheVersionAndDownloadsOnlyANewerRevision() throws Exception {
        // Remote revision 2 is newer than the installed 1, so the button starts enabled.
        stageFirebase(db, 2);
        MainActivity activity = manage();
        assertEquals("version 1", status(activity));
        Button button = row(activity, 0).findViewById(R.id.manageDatabaseDownloadButton);
        assertTrue(button.isEnabled());
        button.performClick();
        // Waits for both the saved revision and the row's text, since the row may update after the
        // save.
        waitUntil(() -> gtfs.savedRevision == 2 && "version 2".equals(status(activity)));
        // Once revision 2 is saved nothing newer remains, so the button is disabled.
        assertFalse(row(activity, 0).findViewById(R.id.manageDatabaseDownloadButton).isEnabled());
        assertTrue(gtfs.openDatabaseIfNeeded());

        // Deleting the file and rebinding row 0 must show not downloaded, so the status depends on
        // the file and not only on the saved revision.
        db.delete();
        ((RecyclerView) activity.findViewById(R.id.manageRecyclerView)).getAdapter().notifyItemChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.manage_database_not_downloaded), status(activity));
    }

    @Test
    public void manageDownloadOfAMissingArchiveShowsTheErrorAndLeavesNoDatabase() throws Exception {
        // Revision 2 is announced with no archive behind it.
        stageFirebase(null, 2);
        MainActivity activity = manage();
        row(activity, 0).findViewById(R.id.manageDatabaseDownloadButton).performClick();
        assertErrorAndNoDatabase();
        // After the failure the row shows not downloaded again, with the button enabled for
        // another try.
        assertEquals(app.getString(R.string.manage_database_not_downloaded), status(activity));
        assertTrue(row(activity, 0).findViewById(R.id.manageDatabaseDownloadButton).isEnabled());
    }

    /**
     * Returns the next started activity, or null when the row starts none.
     */
    private Intent clickRow(MainActivity activity, int position) {
        row(activity, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachManageRowStartsItsIntent() throws Exception {
        MainActivity activity = manage();
        // Row 2 opens a web address given as the intent's data.
        assertEquals("https://app.example/apps", clickRow(activity, 2).getDataString());
        // Row 3 starts a chooser that wraps an ACTION_SEND whose text ends a sentence and puts the
        // link on its own line.
        Intent share = clickRow(activity, 3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(".\nhttps://"));
        // Row 4 starts no activity; instead the can't-open-email dialog appears.
        assertEquals(null, clickRow(activity, 4));
        assertEquals(app.getString(R.string.error_open_email_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Row 5 reopens onboarding, and row 6 opens another web page.
        assertEquals(OnboardingActivity.class.getName(), clickRow(activity, 5).getComponent().getClassName());
        assertEquals("https://app.example/bus/bus_lublin.html", clickRow(activity, 6).getDataString());

        // Trip row: without an active trip it is disabled and a tap shows the tooltip.
        assertFalse(row(activity, 1).findViewById(R.id.manageTripCancelButton).isEnabled());
        // Tapping the disabled trip row starts nothing and shows the tooltip.
        assertEquals(null, clickRow(activity, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manageTooltip).getVisibility());
    }

    @Test
    public void tripRowShowsCancelsAndOpensTheActiveTrip() throws Exception {
        // The service is created by hand and returned for binds, so the app's bind to
        // LocationUpdatesService connects under Robolectric.
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
        // The shared ActiveTrip is filled directly with a route, two stops and active set to true.
        ActiveTrip trip = ActiveTrip.holder.get(app);
        Route route = new Route("R8", "8-0-0550", "8", "Felin - Tatary", "3", "Tatary", new ArrayList<>(), "");
        trip.route = route;
        trip.stops = new ArrayList<>(java.util.Arrays.asList(new Stop("1001", "01", "Dworzec Główny PKP", "", "1001", 0, 51.2304, 22.5668, "8"),
                new Stop("2011", "11", "Tatary", "", "2011", 0, 51.2597, 22.5998, "8")));
        trip.active = true;
        MainActivity activity = manage();
        TextView status = row(activity, 1).findViewById(R.id.manageTripStatusTextView);
        // The status joins the route's short name and its destination.
        assertEquals("8 Tatary", status.getText().toString());
        clickRow(activity, 1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof TripFragment);
        RecyclerView stops = activity.findViewById(R.id.tripRecyclerView); // the trip screen's own loading
        // Six rows, although only two stops were set on the trip.
        waitUntil(() -> stops.getAdapter() != null && stops.getAdapter().getItemCount() == 6);
        // Back on Manage, cancelling must end the trip and disable the button again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        row(activity, 1).findViewById(R.id.manageTripCancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trip.active);
        assertFalse(row(activity, 1).findViewById(R.id.manageTripCancelButton).isEnabled());
    }

    @Test
    public void remoteConfigAnswersDefaultsThenFetchedValues() throws Exception {
        // With no fetched file, the built-in default share_title is returned.
        System.clearProperty("firebase.remoteconfig.json");
        ConfigCache config = new ConfigCache(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bus Lublin", config.remoteConfig.getString("share_title"));
        File fetched = it.briderix.busuniversal.AppStart.out("remoteconfig.json");
        // The fetched JSON overrides only share_title; marketing_url still comes from the
        // defaults.
        Files.write(fetched.toPath(), "{\"share_title\": \"Bus Lublin 2\"}".getBytes());
        System.setProperty("firebase.remoteconfig.json", fetched.getPath());
        // finally clears the property even if an assertion fails, so later tests start from
        // defaults.
        try {
            config = new ConfigCache(app);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Bus Lublin 2", config.remoteConfig.getString("share_title"));
            assertEquals("https://app.example/apps", config.remoteConfig.getString("marketing_url"));
        } finally {
            System.clearProperty("firebase.remoteconfig.json");
        }
    }
}
