/*
 * Row tap handler used when no picker is set. It asks the holder to load and show the stop's
 * routes, with the holder and the stop fixed when the listener is built at bind time.
 */
package app.ui;

import android.view.View;

import app.ui.StopsAdapter.StopViewHolder;
import it.briderix.busuniversal.model.Stop;

/**
 * Tapping a stop asks its view holder to show that stop's routes.
 */
public final class StopRoutesClickListener implements View.OnClickListener {
    public final StopViewHolder holder;
    public final Stop stop;

    @Override
    public final void onClick(View view) {
        this.holder.bindRoutes(this.stop);
    }

    public StopRoutesClickListener(StopViewHolder stopViewHolder, Stop stop) {
        this.holder = stopViewHolder;
        this.stop = stop;
    }
}
