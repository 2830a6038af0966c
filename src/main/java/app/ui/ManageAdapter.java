/*
 * Fills a fixed list of seven management rows. Position 0 is the timetable database row, position
 * 1 is the tracked-trip row, and positions 2 to 6 are generic rows with an icon and a title.
 * getItemViewType maps positions to view types 0, 1 and 2, and onCreateViewHolder inflates the
 * matching layout and holder. onBindViewHolder switches on that type and fills each row from the
 * GtfsDatabase and ActiveTrip instances it gets through their holders.
 * DatabaseViewHolder.showDownloadError returns the database row to its not-downloaded state after
 * a failure.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import org.jetbrains.annotations.NotNull;

import app.ui.data.ActiveTrip;
import app.ui.data.GtfsDatabase;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.util.Extensions;
import it.briderix.busuniversal.MyApplication;
import it.briderix.busuniversal.model.Route;
import it.briderix.busuniversal.model.Stop;
import it.turutu.buslublin.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Bridges the management rows to the manage list items
 */
public final class ManageAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Generic management row view holder implementation
     */
    public static final class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Database information and update view holder implementation
     */
    public static final class DatabaseViewHolder extends RecyclerView.ViewHolder {

        public DatabaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Resets the row after a failed download, removes the database file and shows the error
         */
        public static final void showDownloadError(DatabaseViewHolder holder, String message) {
            // Puts the row back to its not-downloaded look: the title and status text are reset,
            // the status and download button are shown, and the progress bar is hidden.
            Resources resources = MyApplication.getInstance().getResources();
            TextView titleView = holder.itemView.findViewById(R.id.manageDatabaseTitleTextView);
            titleView.setText(resources.getString(R.string.manage_database));
            TextView statusView = holder.itemView.findViewById(R.id.manageDatabaseStatusTextView);
            statusView.setText(R.string.manage_database_not_downloaded);
            statusView = holder.itemView.findViewById(R.id.manageDatabaseStatusTextView);
            statusView.setVisibility(View.VISIBLE);
            ProgressBar progressBar = holder.itemView.findViewById(R.id.manageDatabaseProgressBar);
            progressBar.setVisibility(View.INVISIBLE);
            Button downloadButton = holder.itemView.findViewById(R.id.manageDatabaseDownloadButton);
            downloadButton.setVisibility(View.VISIBLE);
            progressBar = holder.itemView.findViewById(R.id.manageDatabaseProgressBar);
            progressBar.setVisibility(View.INVISIBLE);
            // Deletes the database file in the app's files directory. File.delete returns false
            // instead of throwing when no file is there, and that result is ignored.
            String databasePath = MyApplication.getInstance().getFilesDir().toString() + "/gtfs_lublin.db";
            new File(databasePath).delete();
            Context context = holder.itemView.getContext();
            // The dialog is built on the row's context, not the application, because a dialog
            // needs a window-bearing context; its Ok button uses DismissClickListener.INSTANCE.
            new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert).setMessage(message)
                    .setTitle(R.string.database_download_error_title)
                    .setPositiveButton("Ok", DismissClickListener.INSTANCE).show();
        }

    }

    /**
     * Trip management view holder implementation
     */
    public static final class TripViewHolder extends RecyclerView.ViewHolder {

        public TripViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Callback taking an Integer, which the trip row and the generic rows pass to their click
     * listeners. It is public and not final, and onBindViewHolder reads it on each bind, so a
     * replacement reaches rows bound after the change.
     */
    @NotNull
    public Function1<? super Integer, Unit> listener;

    public ManageAdapter(@NotNull Function1<? super Integer, Unit> listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NotNull ViewHolder holder, final int index) {

        // Dispatches on the holder's view type, not the position, so each cast below matches the
        // holder class that onCreateViewHolder created for that type.
        switch (holder.getItemViewType()) {
            case 0: {
                DatabaseViewHolder databaseViewHolder = (DatabaseViewHolder) holder;

                GtfsDatabase database = GtfsDatabase.holder.get(MyApplication.getInstance());
                Resources resources = MyApplication.getInstance().getResources();

                if (database.hasDatabaseFile()) {

                    // The status shows the database_version string, a space and savedRevision; for
                    // example, revision 12 gives that label followed by " 12".
                    String version = resources.getString(R.string.database_version);
                    int revision = database.savedRevision;
                    TextView statusView = databaseViewHolder.itemView.findViewById(R.id.manageDatabaseStatusTextView);
                    statusView.setText(version + " " + revision);
                    // Download is enabled only when a newer revision is pending: saved 12 with
                    // pending 13 enables it, while equal values disable it.
                    if (database.pendingRevision > database.savedRevision) {
                        Button downloadButton = databaseViewHolder.itemView.findViewById(R.id.manageDatabaseDownloadButton);
                        downloadButton.setEnabled(true);
                    } else {
                        Button downloadButton = databaseViewHolder.itemView.findViewById(R.id.manageDatabaseDownloadButton);
                        downloadButton.setEnabled(false);
                    }

                } else {

                    // With no database file only the status text is set; this branch leaves the
                    // button's enabled state as it was.
                    TextView statusView = databaseViewHolder.itemView.findViewById(R.id.manageDatabaseStatusTextView);
                    statusView.setText(R.string.manage_database_not_downloaded);

                }

                // The progress bar is hidden on every bind, in both branches.
                ProgressBar progressBar = databaseViewHolder.itemView.findViewById(R.id.manageDatabaseProgressBar);
                progressBar.setVisibility(View.INVISIBLE);

                Button downloadButton = databaseViewHolder.itemView.findViewById(R.id.manageDatabaseDownloadButton);
                // A new DatabaseDownloadListener is attached on each bind, carrying this holder,
                // the database and the resources.
                downloadButton.setOnClickListener(new DatabaseDownloadListener(databaseViewHolder, database, resources));

                // Database and trip rows always set the view tag to true; the generic rows set it
                // to true only at position 4.
                holder.itemView.setTag(true);
                break;
            }
            case 1: {
                TripViewHolder tripViewHolder = (TripViewHolder) holder;

                // Starts from the idle state (cancel button disabled with its disabled color, and
                // the "no track" text) so a rebound holder shows nothing left from an earlier
                // trip.
                Button cancelButton = tripViewHolder.itemView.findViewById(R.id.manageTripCancelButton);
                cancelButton.setEnabled(false);
                cancelButton = tripViewHolder.itemView.findViewById(R.id.manageTripCancelButton);
                cancelButton.setBackgroundResource(R.color.cancel_button_disabled_backgroud);
                TextView header = tripViewHolder.itemView.findViewById(R.id.manageTripStatusTextView);
                header.setText(R.string.manage_trip_no_track);

                ActiveTrip activeTrip = ActiveTrip.holder.get(MyApplication.getInstance());

                GtfsDatabase database = GtfsDatabase.holder.get(MyApplication.getInstance());
                // The cancel button is enabled only when the database file exists and the trip is
                // active.
                if (database.hasDatabaseFile() && activeTrip.active) {

                    cancelButton = tripViewHolder.itemView.findViewById(R.id.manageTripCancelButton);
                    cancelButton.setEnabled(true);
                    cancelButton = tripViewHolder.itemView.findViewById(R.id.manageTripCancelButton);
                    cancelButton.setBackgroundResource(R.color.cancel_button_enabled_backgroud);

                    String notificationText = null;
                    // The status text is replaced only when both stops and route are set and the
                    // last stop has a name; otherwise the "no track" text stays.
                    if (activeTrip.stops != null && activeTrip.route != null) {

                        ArrayList<Stop> stops = activeTrip.stops;
                        // Takes the last stop in the trip's list. Kotlin's last throws
                        // NoSuchElementException if stops is empty.
                        String stopName = kotlin.collections.CollectionsKt.last(stops).name;

                        if (activeTrip.active && stopName != null) {
                            Route route = activeTrip.route;
                            // For example, route shortname 15 and last stop name Centrum give "15
                            // Centrum".
                            notificationText = route.shortname + ' '  + stopName;
                        }

                    }

                    if (notificationText != null) {
                        TextView textView = tripViewHolder.itemView.findViewById(R.id.manageTripStatusTextView);
                        textView.setText(notificationText);
                    }

                }

                Button cancelButton2 = tripViewHolder.itemView.findViewById(R.id.manageTripCancelButton);
                // Both listeners are set whatever the trip state. The cancel click gets the holder
                // and ActiveTrip, and the row click gets the adapter's listener.
                cancelButton2.setOnClickListener(new TripCancelListener(tripViewHolder, activeTrip));

                tripViewHolder.itemView.setOnClickListener(new TripRowClickListener(listener));
                holder.itemView.setTag(true);
                break;
            }
            default: {
                BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
                // The field is copied to a local before the switch, so each listener built below
                // keeps the callback that was current at this bind.
                Function1<? super Integer, Unit> listener = this.listener;
                // Positions 2 to 6 report codes 2 to 6 (ManageFragment's rows) through ManageItemClickListener,
                // along with the position; position 4 gives code 4, the write-us row.
                switch (index) {
                    case 2: {
                        ImageView imageView1 = baseViewHolder.itemView.findViewById(R.id.manageBaseIconImageView);
                        imageView1.setImageResource(R.drawable.ic_manage_apps);
                        TextView textView = baseViewHolder.itemView.findViewById(R.id.manageBaseTitleTextView);
                        textView.setText(R.string.manage_our_apps);
                        baseViewHolder.itemView.setOnClickListener(new ManageItemClickListener(2, index, listener));
                        break;
                    }
                    case 3: {
                        ImageView imageView1 = baseViewHolder.itemView.findViewById(R.id.manageBaseIconImageView);
                        imageView1.setImageResource(R.drawable.ic_manage_share);
                        TextView textView = baseViewHolder.itemView.findViewById(R.id.manageBaseTitleTextView);
                        textView.setText(R.string.manage_share);
                        baseViewHolder.itemView.setOnClickListener(new ManageItemClickListener(3, index, listener));
                        break;
                    }
                    case 4: {
                        ImageView imageView1 = baseViewHolder.itemView.findViewById(R.id.manageBaseIconImageView);
                        imageView1.setImageResource(R.drawable.ic_manage_writeus);
                        TextView textView = baseViewHolder.itemView.findViewById(R.id.manageBaseTitleTextView);
                        textView.setText(R.string.manage_writeus);
                        baseViewHolder.itemView.setOnClickListener(new ManageItemClickListener(4, index, listener));
                        break;
                    }
                    case 5: {
                        ImageView imageView1 = baseViewHolder.itemView.findViewById(R.id.manageBaseIconImageView);
                        imageView1.setImageResource(R.drawable.ic_manage_firststeps);
                        TextView textView = baseViewHolder.itemView.findViewById(R.id.manageBaseTitleTextView);
                        textView.setText(R.string.manage_firststeps);
                        baseViewHolder.itemView.setOnClickListener(new ManageItemClickListener(5, index, listener));
                        break;
                    }
                    case 6: {
                        ImageView imageView1 = baseViewHolder.itemView.findViewById(R.id.manageBaseIconImageView);
                        imageView1.setImageResource(R.drawable.ic_manage_privacy);
                        TextView textView = baseViewHolder.itemView.findViewById(R.id.manageBaseTitleTextView);
                        textView.setText(R.string.manage_privacy);
                        baseViewHolder.itemView.setOnClickListener(new ManageItemClickListener(6, index, listener));
                        break;
                    }

                }
                // Position 4 gets a true tag; positions 2, 3, 5 and 6 get false.
                holder.itemView.setTag(index == 4);
            }
        }
    }


    @Override
    public int getItemCount() {
        // Two special rows plus five generic rows. A count above 7 would bind positions past 6 to
        // a base holder that no inner case fills, leaving its icon, title and click listener unset
        // by this bind.
        return 7;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // Every view type other than 0 and 1 gets the base layout, which matches the 2 that
        // getItemViewType returns for positions 2 and up.
        switch (i) {
            case 0:
                view = Extensions.inflate(viewGroup, R.layout.manage_database_item, false);
                return new DatabaseViewHolder(view);
            case 1:
                view = Extensions.inflate(viewGroup, R.layout.manage_trip_item, false);
                return new TripViewHolder(view);
            default:
                view = Extensions.inflate(viewGroup, R.layout.manage_base_item, false);
                return new BaseViewHolder(view);
        }
    }

    /**
     * Row types: database download, trip tracking cancel and the
     * generic management rows.
     */
    @Override
    public int getItemViewType(int index) {
        // For example, index 5 returns 2, so all generic rows share one holder type and recycle
        // each other's views.
        if (index == 0) {
            return 0;
        } else
            if (index == 1) {
            return 1;
        }
        return 2;
    }

}
