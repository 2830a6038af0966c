/*
 * Bridges a tap on a route row to RoutesAdapter.OnRouteClickListener. It passes along the route
 * and that row's name TextView, so the receiver can use the view as a shared transition element.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import it.briderix.busuniversal.model.Route;
import it.turutu.buslublin.R;

import org.jetbrains.annotations.NotNull;

/**
 * RoutesAdapter.RouteViewHolder.bind creates one instance per bind, capturing the holder, the
 * listener and the route the row shows.
 */
public final class RouteItemClickListener implements View.OnClickListener {
    public final RoutesAdapter.RouteViewHolder holder;
    public final RoutesAdapter.OnRouteClickListener listener;
    public final Route route;


    public RouteItemClickListener(RoutesAdapter.RouteViewHolder holder, RoutesAdapter.OnRouteClickListener listener, Route route) {
        this.holder = holder;
        this.listener = listener;
        this.route = route;
    }

    @Override
    public void onClick(@NotNull View v) {
        RoutesAdapter.OnRouteClickListener listener = this.listener;
        Route route = this.route;
        View itemView = this.holder.itemView;
        // The view is looked up at click time from the holder's item view, so this is the TextView
        // that bind gave a transition name.
        TextView routeNameTextView = (TextView) itemView.findViewById(R.id.routeNameTV);
        listener.onRouteClick(route, routeNameTextView);
    }
}
