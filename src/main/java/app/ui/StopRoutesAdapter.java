/*
 * Lists the routes serving a stop in a RecyclerView. Each stops_routes_item row shows the short
 * name, an icon for the route type, the first waiting time and the headsign. Transition names are
 * built from the selected index and the row position, so shared elements stay distinct across
 * rows. Each view holder keeps the listener it was created with.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.briderix.busuniversal.model.Route;
import it.turutu.buslublin.R;

import java.util.ArrayList;

public final class StopRoutesAdapter extends RecyclerView.Adapter<StopRoutesAdapter.StopRouteViewHolder> {

    /**
     * The index given at construction; selectedIndex starts from it.
     */
    public final int index;
    public final ArrayList<Route> routes;
    /**
     * Embedded in every transition name, as described in bind.
     */
    public int selectedIndex;
    public OnStopRouteClickListener listener;

    public StopRoutesAdapter(int index, ArrayList<Route> routes, OnStopRouteClickListener listener) {
        // Overwritten below, so after construction selectedIndex always equals index.
        this.selectedIndex = -1;

        this.index = index;
        this.routes = routes;
        this.listener = listener;

        this.selectedIndex = index;
    }

    @NonNull
    @Override
    public StopRouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = app.util.Extensions.inflate(parent, R.layout.stops_routes_item, false);
        // The holder keeps the listener current at creation time; assigning a new adapter listener
        // later does not reach existing holders.
        return new StopRouteViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull StopRouteViewHolder holder, int position) {
        Route route = routes.get(position);
        holder.bind(route, this.selectedIndex, position);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    /**
     * RecyclerView ViewHolder for a route passing through a stop
     */
    public static final class StopRouteViewHolder extends RecyclerView.ViewHolder {

        public OnStopRouteClickListener listener;


        public StopRouteViewHolder(View itemView, OnStopRouteClickListener listener) {
            super(itemView);

            this.listener = listener;
        }

        /**
         * Binds one row. selectedIndex and position only shape the transition names, while route
         * supplies every displayed value.
         */
        public void bind(Route route, int selectedIndex, int position) {

            String sname = route.shortname;

            ((TextView) itemView.findViewById(R.id.stop_route_tv)).setText(sname);
            ((ImageView) itemView.findViewById(R.id.bus_icon_iv)).setImageResource(app.util.Extensions.routeTypeIcon(route.type));
            // With selectedIndex 2 and position 0, the names are "tv-2-0" and "iv-2-0". They are
            // unique per row for a given selection.
            ViewCompat.setTransitionName(itemView.findViewById(R.id.stop_route_tv), "tv-" + String.valueOf(selectedIndex) + "-" + String.valueOf(position));
            ViewCompat.setTransitionName(itemView.findViewById(R.id.bus_icon_iv), "iv-" + String.valueOf(selectedIndex) +"-" + String.valueOf(position));

            // Only the first entry of times is shown. With no entries, the time is "-" and its
            // color is left unchanged.
            if (route.times.size() > 0) {
                // A negative wait shows "-". Otherwise 5 minutes shows as "5'".
                if (route.times.get(0).waitingMinutes < 0)
                    ((TextView) itemView.findViewById(R.id.time_tv)).setText("-");
                else
                    ((TextView) itemView.findViewById(R.id.time_tv)).setText(new StringBuilder().append(String.valueOf(route.times.get(0).waitingMinutes)).append("'").toString());

                // Real-time and planned times use different color resources.
                if (route.times.get(0).isRealtime)
                    ((TextView) itemView.findViewById(R.id.time_tv)).setTextColor(itemView.getContext().getResources().getColor(R.color.realtimeColor));
                else
                    ((TextView) itemView.findViewById(R.id.time_tv)).setTextColor(itemView.getContext().getResources().getColor(R.color.plannedColor));
            }
            else ((TextView)itemView.findViewById(R.id.time_tv)).setText("-");
            ((TextView)itemView.findViewById(R.id.headsign_tv)).setText(route.headsign);

            // Each bind creates a new listener holding this holder and the current route, so
            // recycled rows report the right route.
            itemView.setOnClickListener(new RouteClickListener(this, route));
        }
    }

    /** parameter 1=text view to transform*/
    public interface OnStopRouteClickListener {
        /**
         * Receives the route plus its name TextView and icon ImageView, which carry the transition
         * names set in bind.
         */
        void onStopClick(Route route, TextView routeNameTextView, ImageView iconImageView);
    }
}
