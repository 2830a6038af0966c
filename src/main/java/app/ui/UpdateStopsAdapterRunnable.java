/*
 * Does the same adapter refresh as UpdateRoutesAdapterRunnable, but for the fragment reached
 * through a RouteNamesCallback. The route list comes from a Kotlin ObjectRef shared with the code
 * that fills it.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.briderix.busuniversal.model.Route;

import java.util.ArrayList;

import kotlin.jvm.internal.Ref;

public final class UpdateStopsAdapterRunnable implements Runnable {
    public final RouteNamesCallback source;
    /**
     * A mutable reference cell; its element is read only when run executes, not when this object
     * is built.
     */
    public final Ref.ObjectRef result;


    public UpdateStopsAdapterRunnable(RouteNamesCallback source, Ref.ObjectRef result) {
        this.source = source;
        this.result = result;
    }

    @Override
    public final void run() {
        // The cast is unchecked. An element that is not an ArrayList of Route fails with
        // ClassCastException, either here or when TimesAdapter reads it.
        source.fragment.adapter = new TimesAdapter((ArrayList<Route>) this.result.element);
        RecyclerView recyclerView = source.fragment.timesRecyclerView;
        // Null-checked because the fragment may have no view when this runs.
        if ( recyclerView != null ) {
            recyclerView.setAdapter(source.fragment.adapter);
        }
        SwipeRefreshLayout refreshLayout = source.fragment.swipeContainer;
        if ( refreshLayout != null ) {
            // Stops the pull-to-refresh indicator after the new data is set.
            refreshLayout.setRefreshing(false);
        }
    }
}
