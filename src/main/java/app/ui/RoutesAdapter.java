/*
 * Shows a list of Route objects in a RecyclerView, with one routes_item row per route. Each row
 * shows "shortname longname" and the headsign. The name TextView gets a transition name equal to
 * that text, and a tap reports the route and that view to an OnRouteClickListener.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.briderix.busuniversal.model.Route;
import it.turutu.buslublin.R;

import java.util.List;

public final class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.RouteViewHolder> {

    /**
     * The listener is not final, so it can be replaced. Rows bound after the change use the new
     * one, while already bound rows keep the old one.
     */
    public final List<Route> routes;public OnRouteClickListener listener;
    public final List<Route> displayedRoutes;

    public RoutesAdapter(List<Route> routes, OnRouteClickListener listener) {

        this.routes = routes;
        // displayedRoutes is the same list object as routes, not a copy. Counting and binding read
        // it, so changes to the caller's list show after a notify call.
        this.displayedRoutes = routes;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = app.util.Extensions.inflate(parent, R.layout.routes_item, false);
        return new RouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RouteViewHolder holder, int position) {
        Route route = this.displayedRoutes.get(position);
        holder.bind(route, this.listener);
    }

    @Override
    public int getItemCount() {
        return this.displayedRoutes.size();
    }





    /**
     * RecyclerView ViewHolder for a route
     */
    public static final class RouteViewHolder extends RecyclerView.ViewHolder {


        public RouteViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(Route route, OnRouteClickListener listener) {

            TextView routeNameTV = (TextView) itemView.findViewById(R.id.routeNameTV);
            // For a route with shortname "12" and longname "Centrum", the text is "12 Centrum".
            routeNameTV.setText(new StringBuilder("").append(route.shortname).append(" ").append(route.longname).toString());
            ((TextView) itemView.findViewById(R.id.routeHeadlineTV)).setText(route.headsign);

            // The transition name repeats the displayed text, so two routes with the same names
            // share a name.
            ViewCompat.setTransitionName(itemView.findViewById(R.id.routeNameTV), route.shortname + " " + route.longname);

            // A fresh listener on each bind makes a recycled row report the route it currently
            // shows.
            itemView.setOnClickListener(new RouteItemClickListener(this, listener, route));
        }
    }

    /** parameter 1=text view to transform*/
    public interface OnRouteClickListener {
        /**
         * Receives the tapped route and its name TextView, which carries the transition name set
         * in bind.
         */
        void onRouteClick(Route route, TextView routeNameTextView);
    }
}
