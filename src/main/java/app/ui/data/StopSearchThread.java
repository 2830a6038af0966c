/*
 * Searches stops on a background thread by id or name prefix and passes up to 15 matches to a
 * callback, through helper.queryStops with no centre point.
 */
package app.ui.data;

import it.briderix.busuniversal.model.Stop;
import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StopSearchThread extends Thread {
    public final Function1<? super ArrayList<Stop>, Unit> callback;
    public final GtfsDatabase helper;
    public final String query;

    public StopSearchThread(GtfsDatabase helper, String query, Function1<? super ArrayList<Stop>, Unit> callback) {
        this.helper = helper;
        this.query = query;
        this.callback = callback;
    }

    /**
     * In SQLite, LIKE ignores ASCII case by default, and a % or _ typed in the search text acts as
     * a wildcard.
     */
    @Override
    public void run() {
        // single quotes are doubled so the search text stays inside its SQL string literals
        this.callback.invoke(this.helper.queryStops("SELECT stop_id, stop_code, stop_name, stop_desc, stop_lat, stop_lon, routes FROM stops WHERE stop_id LIKE '" + String.valueOf(this.query).replace("'", "''") + "%' OR stop_name LIKE '" + String.valueOf(this.query).replace("'", "''") + "%' LIMIT 15", null));
    }
}
