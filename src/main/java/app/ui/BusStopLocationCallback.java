/*
 * Receives the result of a location fetch for the stops screen. When a location exists, it passes
 * it to handleLocation, which starts the nearby search. The kind chosen at construction decides
 * whether a null location also stops the refresh spinner.
 */
package app.ui;

import android.location.Location;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Hands a fetched location to the nearby-stops screen. Kind 0 quietly ignores a null location.
 */
public final class BusStopLocationCallback extends Lambda<Unit> implements Function1<Location, Unit> {
    /**
     * Only 0 and 1 are handled. BusStopFragment.refresh builds kind 1, matching the spinner it has
     * just started.
     */
    public final int kind;
    public final BusStopFragment host;

    // kind 1 also stops the refresh indicator when no location is available
    @Override
    public final Unit invoke(Location location) {
        switch (this.kind) {
            case 0:
                if (location != null) {
                    host.handleLocation(location);
                }
                return Unit.INSTANCE;

            case 1:
                if (location != null) {
                    host.handleLocation(location);
                } else {
                    // No location came back, so the refresh spinner is stopped here. Otherwise it
                    // would keep spinning.
                    SwipeRefreshLayout swipeRefreshLayout = host.swipeRefresh;
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
                return Unit.INSTANCE;

            default:
                // Any kind other than 0 or 1 fails with a NullPointerException.
                throw null;
        }
    }

    public BusStopLocationCallback(int kind, BusStopFragment host) {
        // The arity 1 passed to the Kotlin Lambda base matches invoke's single Location parameter.
        super(1);
        this.kind = kind;
        this.host = host;
    }
}
