/*
 * Forwards a tap on a stop row to StopAdapter.StopClickListener with the stop captured when the
 * listener was created.
 */
package app.ui;

import android.view.View;

import it.briderix.busuniversal.model.Stop;

import org.jetbrains.annotations.NotNull;

public final class StopItemClickListener implements View.OnClickListener {
    public final StopAdapter.StopClickListener listener;
    public final Stop stop;


    public StopItemClickListener(StopAdapter.StopClickListener listener, Stop stop) {
        this.listener = listener;
        this.stop = stop;
    }

    @Override
    public void onClick(@NotNull View v) {
        // The clicked View is ignored; only the captured stop is reported.
        listener.onStopClick(stop);
    }
}
