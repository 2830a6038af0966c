package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import f.x.c.j;

public final class RecyclerAdapterRunnable implements Runnable {
    public final AdapterHost host;

    @Override
    public final void run() {
        // The recycler view must already exist when this runs. The api's current adapter is
        // attached to it.
        RecyclerView recyclerView = this.host.recyclerView;
        j.c(recyclerView);
        recyclerView.setAdapter(this.host.api.adapter);
    }

    public RecyclerAdapterRunnable(AdapterHost adapterHost) {
        this.host = adapterHost;
    }
}
