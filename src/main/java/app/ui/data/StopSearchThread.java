package app.ui.data;

/**
 * Prefix search on stop id or name, capped at 15 rows. SQLite LIKE ignores ASCII case, and % or _
 * in the text still act as wildcards.
 */
public final class StopSearchThread extends Thread {
    public final f.x.b.l_2 callback;
    public final GtfsDatabase helper;
    public final String query;

    public StopSearchThread(GtfsDatabase helper, String query, f.x.b.l_2 callback) {
        this.helper = helper;
        this.query = query;
        this.callback = callback;
    }

    @Override
    public void run() {
        // single quotes are doubled so the search text stays inside its SQL string literals
        this.callback.invoke(GtfsDatabase.findStops(this.helper, "SELECT stop_id, stop_code, stop_name, stop_desc, stop_lat, stop_lon, routes FROM stops WHERE stop_id LIKE '" + String.valueOf(this.query).replace("'", "''") + "%' OR stop_name LIKE '" + String.valueOf(this.query).replace("'", "''") + "%' LIMIT 15", null, 2));
    }
}
