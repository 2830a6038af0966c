/*
 * Sets the fragment's RoutesAdapter on its routes RecyclerView when run, usually after being
 * posted to the UI thread.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import it.turutu.buslublin.R;

public final class AttachRoutesAdapterRunnable implements Runnable {
    public final RoutesFragment owner;


    public AttachRoutesAdapterRunnable(RoutesFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // requireView() throws IllegalStateException if the fragment has no view yet or anymore.
        RecyclerView routesRecyclerView = (RecyclerView) owner.requireView().findViewById(R.id.routesRecyclerView);
        RoutesAdapter adapter = owner.getRoutesAdapter();
        routesRecyclerView.setAdapter(adapter);
    }
}
