package app.ui.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import f.x.c.j;

import it.briderix.busuniversal.model.Route;

import java.util.ArrayList;

/**
 * Finds one route with the given short name that stops at the given stop. The callback gets that
 * Route, or null when no valid row matches, the database cannot be opened, or the query fails.
 */
public final class RouteLookupThread extends Thread {
    public final f.x.b.l_2 callback;
    public final GtfsDatabase helper;
    public final String routeShortName;
    public final String stopId;

    public RouteLookupThread(GtfsDatabase helper, f.x.b.l_2 callback, String stopId, String routeShortName) {
        this.helper = helper;
        this.callback = callback;
        this.stopId = stopId;
        this.routeShortName = routeShortName;
    }

    @Override
    public void run() {
        f.x.b.l_2 callback = this.callback;
        GtfsDatabase helper = this.helper;
        String stopId2 = this.stopId;
        String routeShortName2 = this.routeShortName;
        SQLiteDatabase database = helper.database;
        Route route = null;
        if (database != null || helper.openDatabaseIfNeeded()) {
            // single quotes are doubled so the values stay inside their SQL string literals
            String sql = "SELECT r.route_id, r.route_short_name, r.route_long_name, route_type, trip_headsign, t.trip_id FROM stop_times st INNER JOIN trips t ON t.trip_id = st.trip_id INNER JOIN routes r ON r.route_id = t.route_id WHERE st.stop_id ='" + String.valueOf(stopId2).replace("'", "''") + "' AND r.route_short_name = '" + String.valueOf(routeShortName2).replace("'", "''") + "'";
            Cursor cursor = null;
            try {
                SQLiteDatabase db = helper.database;
                j.c(db);
                cursor = db.rawQuery(sql, null);
                j.d(cursor, "db!!.rawQuery(select, null)");
            } catch (SQLiteException e) {
                Log.i("BUS_LUBLIN", e.getLocalizedMessage());
                callback.invoke(null);
                return;
            }
            boolean isValid = true;
            // Only the first joined row is read. With no ORDER BY, which trip and headsign are
            // used depends on the order SQLite returns rows in.
            if (cursor.moveToNext()) {
                String routeIdString = cursor.getString(0);
                // Any empty column marks the row invalid, and then the callback gets null rather
                // than a partial Route.
                if (j.a(routeIdString, "")) {
                    isValid = false;
                }
                String routeShortNameString = cursor.getString(1);
                j.d(routeShortNameString, "c.getString(1)");
                String routeShortNameString2 = f.b0.i_2.L(routeShortNameString, ' ', '\n');
                if (j.a(routeShortNameString2, "")) {
                    isValid = false;
                }
                String routeLongNameString = cursor.getString(2);
                if (j.a(routeLongNameString, "")) {
                    isValid = false;
                }
                String routeTypeString = cursor.getString(3);
                if (j.a(routeTypeString, "")) {
                    isValid = false;
                }
                String tripHeadsignString = cursor.getString(4);
                if (j.a(tripHeadsignString, "")) {
                    isValid = false;
                }
                String tripIdString = cursor.getString(5);
                if (j.a(tripIdString, "")) {
                    isValid = false;
                }
                // This Route gets an empty calendar list, while AgencyRoutesThread passes null.
                ArrayList calendarWeeks = new ArrayList<>();
                if (isValid && !j.a(routeShortNameString2, "")) {
                    j.d(routeIdString, "routeIdString");
                    j.d(tripIdString, "tripIdString");
                    j.d(routeLongNameString, "routeLongNameString");
                    j.d(routeTypeString, "routeTypeString");
                    j.d(tripHeadsignString, "tripHeadsignString");
                    route = new Route(routeIdString, tripIdString, routeShortNameString2, routeLongNameString, routeTypeString, tripHeadsignString, calendarWeeks, null, 128);
                }
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
        callback.invoke(route);
    }
}
