/*
 * Runnable that smoothly scrolls a TripFragment's list to the fragment's nearestStopIndex, reading
 * that index when it runs, not when it is created. It does nothing while recyclerView is null.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollToPositionRunnable implements Runnable {

    public final TripFragment state;

    public ScrollToPositionRunnable(TripFragment receiver) {
        this.state = receiver;
    }

    @Override
    public final void run() {
        TripFragment fragment = this.state;
        RecyclerView recyclerView = fragment.recyclerView;
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(fragment.nearestStopIndex);
        }

    }
}
