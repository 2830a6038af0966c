/*
 * Lists the stops of one trip on a background thread in stop_sequence order, by joining stop_times
 * to stops and passing the result of helper.queryStops to a callback.
 */
package app.ui.data;

import it.briderix.busuniversal.model.Stop;
import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TripStopsThread extends Thread {
    public final Function1<? super ArrayList<Stop>, Unit> callback;
    public final GtfsDatabase helper;
    public final String tripId;

    public TripStopsThread(GtfsDatabase helper, String tripId, Function1<? super ArrayList<Stop>, Unit> callback) {
        this.helper = helper;
        this.tripId = tripId;
        this.callback = callback;
    }

    /**
     * A stop the trip visits twice appears twice in the result; null is passed as the centre
     * location.
     */
    @Override
    public void run() {
        // single quotes are doubled so the value stays inside its SQL string literal
        this.callback.invoke(this.helper.queryStops("SELECT s.stop_id, s.stop_code, s.stop_name, s.stop_desc, s.stop_lat, s.stop_lon, s.routes FROM stop_times st INNER JOIN stops s ON st.stop_id = s.stop_id  WHERE trip_id = '" + String.valueOf(this.tripId).replace("'", "''") + "' ORDER BY stop_sequence", null));
    }
}
