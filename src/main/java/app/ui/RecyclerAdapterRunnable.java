/*
 * Attaches the search activity's adapter to its RecyclerView when run; recyclerView must already
 * be set, or checkNotNull throws NullPointerException.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class RecyclerAdapterRunnable implements Runnable {
    public final it.briderix.busuniversal.TripPlannerSearchActivity host;

    @Override
    public final void run() {
        RecyclerView recyclerView = this.host.recyclerView;
        Intrinsics.checkNotNull(recyclerView);
        recyclerView.setAdapter(this.host.adapter);
    }

    public RecyclerAdapterRunnable(it.briderix.busuniversal.TripPlannerSearchActivity adapterHost) {
        this.host = adapterHost;
    }
}
