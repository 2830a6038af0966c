/*
 * Shows one row per Route with its short name, headsign, a type icon and up to four upcoming
 * times. onCreateViewHolder inflates time_item for every position. onBindViewHolder fills the row
 * from the route at that index and colors each time by whether it is realtime or planned.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import app.util.Extensions;
import it.briderix.busuniversal.model.Route;
import it.briderix.busuniversal.model.RouteTime;
import it.turutu.buslublin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges times data to times list view items
 */
public final class TimesAdapter extends RecyclerView.Adapter {

    /**
     * Stops availables times view holder implementation
     */
    public static final class TimeViewHolder extends RecyclerView.ViewHolder {

        public TimeViewHolder(@NotNull View itemView) {
            super(itemView);
        }

    }

    @NotNull
    public final List<Route> items;

    /**
     * Both fields refer to the same list passed to the constructor, and only routes is read. The
     * list is not copied, so the count and bound rows follow the caller's list.
     */
    @NotNull
    public final List<Route> routes;

    /**
     * Initialize a new {@link TimesAdapter} instance
     *
     * @param items {@link List} object
     */
    public TimesAdapter(@NotNull List<Route> items) {
        super();

        this.routes = this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.routes.size();
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder viewHolder, int i) {
        TimeViewHolder holder = (TimeViewHolder) viewHolder;
        Route route = this.routes.get(i);

        TextView textViewRoute = holder.itemView.findViewById(R.id.timesItemRouteTextView);
        textViewRoute.setText(route.shortname);
        TextView textViewHeadline = holder.itemView.findViewById(R.id.timesItemHeadlineTextView);
        textViewHeadline.setText(route.headsign);
        ImageView imageLogo = holder.itemView.findViewById(R.id.timesItemRouteImageView);
        imageLogo.setImageResource(Extensions.routeTypeIcon(route.type));

        List<TextView> viewTimeLabel = kotlin.collections.CollectionsKt.listOf(new TextView[]{
                (TextView) holder.itemView.findViewById(R.id.timesItemTime1TextView),
                (TextView) holder.itemView.findViewById(R.id.timesItemTime2TextView),
                (TextView) holder.itemView.findViewById(R.id.timesItemTime3TextView),
                (TextView) holder.itemView.findViewById(R.id.timesItemTime4TextView)
        });

        // All four labels are blanked first, so a reused holder drops times left from an earlier
        // route when this route has fewer than four.
        viewTimeLabel.get(0).setText("");
        viewTimeLabel.get(1).setText("");
        viewTimeLabel.get(2).setText("");
        viewTimeLabel.get(3).setText("");

        ArrayList<RouteTime> times = route.times;

        // At most four times are shown. Extra entries are ignored, and a missing entry leaves its
        // label blank.
        for (int index = 0; index < 4; ++index) {

            if (times.size() > index) {
                // A negative waitingMinutes shows "-"; otherwise the label shows the minutes plus
                // an apostrophe, so 7 gives "7'" and 0 gives "0'".
                if (times.get(index).waitingMinutes < 0) {
                    viewTimeLabel.get(index).setText("-");
                } else {
                    int minutes = times.get(index).waitingMinutes;
                    viewTimeLabel.get(index).setText(minutes + "'");
                }

                // Text color is set only for labels that received a time; blank labels keep
                // whatever color they had.
                if (times.get(index).isRealtime) {
                    viewTimeLabel.get(index).setTextColor(
                            holder.itemView.getContext().getResources().getColor(R.color.realtimeColor));
                } else {
                    viewTimeLabel.get(index).setTextColor(
                            holder.itemView.getContext().getResources().getColor(R.color.plannedColor));
                }

            }

        }

    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup viewGroup, int i) {
        View view = Extensions.inflate(viewGroup, R.layout.time_item, false);
        return new TimeViewHolder(view);
    }

}
