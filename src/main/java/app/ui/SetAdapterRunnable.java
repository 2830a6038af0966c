/*
 * Runnable that installs a BusStopFragment's adapter on its list and clears the empty view's text.
 * The list must already exist, or Objects.requireNonNull throws NullPointerException; a null empty
 * view is simply skipped.
 */
package app.ui;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public final class SetAdapterRunnable implements Runnable {

    public final BusStopFragment fragment;

    public SetAdapterRunnable(BusStopFragment receiver) {
        fragment = receiver;
    }

    @Override
    public final void run() {

        RecyclerView recyclerView = fragment.recyclerView;
        Objects.requireNonNull(recyclerView);
        recyclerView.setAdapter(fragment.getAdapter());

        TextView emptyView = fragment.emptyView;
        if (emptyView != null) {
            emptyView.setText("");
        }

    }

}
