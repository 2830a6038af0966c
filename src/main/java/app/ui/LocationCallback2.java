package app.ui;

import android.location.Location;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * host must be a BusStopFragment. Kind 0 quietly ignores a null location.
 */
public final class LocationCallback2 extends Lambda<Unit> implements Function1<Location, Unit> {
    public final int kind;
    public final Object host;

    // kind 1 also stops the refresh indicator when no location is available
    @Override
    public final Unit invoke(Location obj) {
        switch (this.kind) {
            case 0:
                Location location = (Location) obj;

                if (location != null) {
                    ((BusStopFragment) host).handleLocation(location);
                }
                return Unit.INSTANCE;

            case 1:
                Location location1 = (Location) obj;

                if (location1 != null) {
                    ((BusStopFragment) host).handleLocation(location1);
                } else {
                    // No location came back, so the refresh spinner is stopped here. Otherwise it
                    // would keep spinning.
                    SwipeRefreshLayout swipeRefreshLayout = ((BusStopFragment) host).swipeRefresh;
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

    public LocationCallback2(int kind, Object host) {
        super(1);
        this.kind = kind;
        this.host = host;
    }
}
