package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import f.x.c.j;

public final class AgencyAdapterRunnable implements Runnable {
    public final AgenciesCallback host;

    @Override
    public final void run() {
        // Needs the fragment's view to exist.
        RecyclerView recyclerView = (RecyclerView) this.host.fragment._$_findCachedViewById(it.briderix.busuniversal.R.id.agenciesRecyclerView);
        j.d(recyclerView, "agenciesRecyclerView");
        AgencyAdapter adapter = this.host.fragment.adapter;
        // The adapter must be assigned before this runs. Otherwise it throws instead of attaching
        // anything.
        if (adapter == null) {
            j.m("adapter");
            throw null;
        }
        recyclerView.setAdapter(adapter);
    }

    public AgencyAdapterRunnable(AgenciesCallback agenciesCallback) {
        this.host = agenciesCallback;
    }
}
