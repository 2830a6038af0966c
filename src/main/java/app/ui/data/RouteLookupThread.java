/*
 * Looks up one route on a background thread: the first trip that calls at a given stop under a
 * given route short name, returned as a Route through a callback. The query joins stop_times,
 * trips and routes, filtering by stop id and short name, and only the first result row is read.
 * That row becomes a Route only when all six columns are non-empty. In that Route, spaces in the
 * short name become line breaks and the calendar list is empty. The callback gets null when the
 * database can't be opened, the query fails, no row matches or the row is rejected.
 */
package app.ui.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import it.briderix.busuniversal.model.Route;

import java.util.ArrayList;

public final class RouteLookupThread extends Thread {
    public final Function1<? super Route, Unit> callback;
    public final GtfsDatabase helper;
    /**
     * Compared with the unconverted column, so it must be given with spaces, as "N 1", and not
     * with line breaks.
     */
    public final String routeShortName;
    public final String stopId;

    public RouteLookupThread(GtfsDatabase helper, Function1<? super Route, Unit> callback, String stopId, String routeShortName) {
        this.helper = helper;
        this.callback = callback;
        this.stopId = stopId;
        this.routeShortName = routeShortName;
    }

    @Override
    public void run() {
        Function1<? super Route, Unit> callback = this.callback;
        GtfsDatabase helper = this.helper;
        String stopId2 = this.stopId;
        String routeShortName2 = this.routeShortName;
        SQLiteDatabase database = helper.database;
        Route route = null;
        // The helper's open method runs only when no database is held yet.
        if (database != null || helper.openDatabaseIfNeeded()) {
            // single quotes are doubled so the values stay inside their SQL string literals
            String sql = "SELECT r.route_id, r.route_short_name, r.route_long_name, route_type, trip_headsign, t.trip_id FROM stop_times st INNER JOIN trips t ON t.trip_id = st.trip_id INNER JOIN routes r ON r.route_id = t.route_id WHERE st.stop_id ='" + String.valueOf(stopId2).replace("'", "''") + "' AND r.route_short_name = '" + String.valueOf(routeShortName2).replace("'", "''") + "'";
            Cursor cursor = null;
            try {
                // Read again instead of using the local copy, which is null when the database had
                // to be opened.
                SQLiteDatabase db = helper.database;
                Intrinsics.checkNotNull(db);
                cursor = db.rawQuery(sql, null);
                Intrinsics.checkNotNullExpressionValue(cursor, "db!!.rawQuery(select, null)");
            } catch (SQLiteException e) {
                Log.i("BUS_LUBLIN", e.getLocalizedMessage());
                callback.invoke(null);
                return;
            }
            // One flag is enough because at most one row is examined.
            boolean isValid = true;
            // The query has no ORDER BY, so which matching trip comes first is up to SQLite.
            if (cursor.moveToNext()) {
                String routeIdString = cursor.getString(0);
                if (Intrinsics.areEqual(routeIdString, "")) {
                    isValid = false;
                }
                String routeShortNameString = cursor.getString(1);
                // A null short name throws here, before the empty check.
                Intrinsics.checkNotNullExpressionValue(routeShortNameString, "c.getString(1)");
                // Spaces become line breaks only in the returned Route, for example "N 1" turns
                // into two lines.
                String routeShortNameString2 = StringsKt.replace(routeShortNameString, ' ', '\n', false);
                if (Intrinsics.areEqual(routeShortNameString2, "")) {
                    isValid = false;
                }
                String routeLongNameString = cursor.getString(2);
                if (Intrinsics.areEqual(routeLongNameString, "")) {
                    isValid = false;
                }
                String routeTypeString = cursor.getString(3);
                if (Intrinsics.areEqual(routeTypeString, "")) {
                    isValid = false;
                }
                String tripHeadsignString = cursor.getString(4);
                if (Intrinsics.areEqual(tripHeadsignString, "")) {
                    isValid = false;
                }
                String tripIdString = cursor.getString(5);
                if (Intrinsics.areEqual(tripIdString, "")) {
                    isValid = false;
                }
                // Starts empty; nothing in this method adds to it.
                ArrayList calendarWeeks = new ArrayList<>();
                if (isValid && !Intrinsics.areEqual(routeShortNameString2, "")) {
                    Intrinsics.checkNotNullExpressionValue(routeIdString, "routeIdString");
                    Intrinsics.checkNotNullExpressionValue(tripIdString, "tripIdString");
                    Intrinsics.checkNotNullExpressionValue(routeLongNameString, "routeLongNameString");
                    Intrinsics.checkNotNullExpressionValue(routeTypeString, "routeTypeString");
                    Intrinsics.checkNotNullExpressionValue(tripHeadsignString, "tripHeadsignString");
                    route = new Route(routeIdString, tripIdString, routeShortNameString2, routeLongNameString, routeTypeString, tripHeadsignString, calendarWeeks, null, 128);
                }
            }
            cursor.close();
        }
        // route is still null unless a valid first row was found.
        callback.invoke(route);
    }
}
