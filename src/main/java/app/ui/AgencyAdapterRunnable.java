/*
 * Attaches the agencies fragment's adapter to its agencies RecyclerView when run, so the callback
 * can hand this step to the UI thread.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class AgencyAdapterRunnable implements Runnable {
    public final AgenciesCallback host;

    @Override
    public final void run() {
        // requireView throws IllegalStateException when the fragment has no view, so this must run
        // while the view exists.
        RecyclerView recyclerView = (RecyclerView) this.host.fragment.requireView().findViewById(it.briderix.busuniversal.R.id.agenciesRecyclerView);
        Intrinsics.checkNotNullExpressionValue(recyclerView, "agenciesRecyclerView");
        AgencyAdapter adapter = this.host.fragment.adapter;
        // The adapter must be assigned before this runs, or an
        // UninitializedPropertyAccessException is thrown.
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        recyclerView.setAdapter(adapter);
    }

    public AgencyAdapterRunnable(AgenciesCallback agenciesCallback) {
        this.host = agenciesCallback;
    }
}
