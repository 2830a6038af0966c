/*
 * Replaces a TimesFragment's adapter with a new TimesAdapter for the given routes. It attaches the
 * adapter if the list view exists and stops the pull-to-refresh indicator, which is work meant for
 * the UI thread.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.briderix.busuniversal.model.Route;

import java.util.ArrayList;

public final class UpdateRoutesAdapterRunnable implements Runnable {
    public final TimesFragment owner;
    public final ArrayList<Route> routes;


    public UpdateRoutesAdapterRunnable(TimesFragment owner, ArrayList<Route> routes) {
        this.owner = owner;
        this.routes = routes;
    }

    @Override
    public final void run() {
        // The fragment keeps the new adapter even when its views are null, so a view created later
        // can still use it.
        this.owner.adapter = new TimesAdapter(routes);
        RecyclerView recyclerView = this.owner.timesRecyclerView;
        // The view fields may be null when the fragment has no view, in which case that step is
        // skipped.
        if ( recyclerView != null )
            recyclerView.setAdapter(owner.adapter);
        SwipeRefreshLayout refreshLayout = this.owner.swipeContainer;
        if ( refreshLayout != null ) {
            // Clears the refresh spinner once data has arrived.
            refreshLayout.setRefreshing(false);
        }
    }
}
