/*
 * Runs on the main thread at the end of the onboarding download. It reaches the dialog, the
 * database and the fragment through the completion handler it was built with.
 */
package app.ui;

import androidx.fragment.app.FragmentActivity;

import app.ui.data.GtfsDatabase;

/**
 * Posted to the main looper once DownloadThread has unzipped the timetable: closes the progress
 * dialog, drops the handle of any older database file so the next query opens the new one, and
 * ends the onboarding step by finishing its activity.
 */
public final class DownloadCompleteRunnable implements Runnable {

    public final OnboardingFragment.DownloadCompletionHandler handler;

    public DownloadCompleteRunnable(OnboardingFragment.DownloadCompletionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.dialog.dismiss();
        GtfsDatabase database = handler.database;
        // A database that was never opened has a null handle, so close runs only when a handle
        // exists. The handle is nulled either way, so the next query opens the newly unzipped
        // file.
        if (database.database != null) database.database.close();
        database.database = null;
        FragmentActivity activity = handler.clickListener.fragment.getActivity();
        if (activity != null) activity.finish();
    }
}
