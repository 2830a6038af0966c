package app.ui;

import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.turutu.buslublin.R;

/**
 * Sets the nearby-stops screen's status. Either view may be null, so each is touched only when
 * present.
 */
public final class StatusRunnable implements Runnable {

    public final int kind;
    public final BusStopFragment host;

    // kind 0 clears the status text, kind 1 reports that location is disabled
    @Override
    public final void run() {
        switch (kind) {

            case 0:
                TextView statusText = host.statusText;
                if (statusText != null) {
                    statusText.setText("");
                }
                break;

            case 1:
                TextView disabledText = host.statusText;
                if (disabledText != null) {
                    disabledText.setText(host.getString(R.string.no_near_stops_location_disabled));
                }

                SwipeRefreshLayout swipeRefreshLayout = host.swipeRefresh;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;

            default:
                // Any other kind fails with a NullPointerException.
                throw null;
        }
    }

    public StatusRunnable(int kind, BusStopFragment host) {
        this.kind = kind;
        this.host = host;
    }
}
