/*
 * Loads the routes of one agency on a background thread and passes them to a callback as Route
 * objects, one per pair of short name and trip headsign. The query joins trips to routes and keeps
 * the agency's rows. It groups them by short name and headsign and joins each group's trip ids
 * into one comma-separated string. In each row, spaces in the short name become line breaks. A row
 * is dropped when its id, short name, type or headsign is empty, and only the first trip id of its
 * group is kept. The callback gets null if the database can't be opened or the query fails.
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

public final class AgencyRoutesThread extends Thread {
    /**
     * Placed inside the SQL literal; String.valueOf turns a null id into the text "null", which is
     * then matched like any other id.
     */
    public final String agencyId;
    public final Function1<? super ArrayList<Route>, Unit> callback;
    public final GtfsDatabase helper;

    public AgencyRoutesThread(GtfsDatabase helper, Function1<? super ArrayList<Route>, Unit> callback, String agencyId) {
        this.helper = helper;
        this.callback = callback;
        this.agencyId = agencyId;
    }

    @Override
    public void run() {
        Function1<? super ArrayList<Route>, Unit> callback = this.callback;
        GtfsDatabase helper = this.helper;
        String agencyId2 = this.agencyId;
        SQLiteDatabase database = helper.database;
        ArrayList<Route> arrayList = null;
        if (database != null || helper.openDatabaseIfNeeded()) {
            // The inner select sorts by short-name length and then by text, so "2" precedes "10";
            // GROUP_CONCAT then collects the trip ids of each group.
            ArrayList<Route> routes = new ArrayList<>();
            // single quotes are doubled so the value stays inside its SQL string literal
            String query = "\n        SELECT route_id, route_short_name, route_long_name, route_type, trip_headsign, GROUP_CONCAT(trip_id) FROM\n        ( SELECT r.route_id, r.route_short_name, r.route_long_name, r.route_type, t.trip_headsign, t.trip_id, r.agency_id FROM trips t INNER JOIN routes r ON r.route_id = t.route_id ORDER BY LENGTH(r.route_short_name), r.route_short_name)\n        WHERE agency_id = '" + String.valueOf(agencyId2).replace("'", "''") + "'\n        GROUP BY route_short_name, trip_headsign\n        ";
            Cursor cursor = null;
            try {
                // Read again after the open attempt, since the local copy is null when the helper
                // had to open the database.
                SQLiteDatabase db = helper.database;
                Intrinsics.checkNotNull(db);
                cursor = db.rawQuery(query, null);
                Intrinsics.checkNotNullExpressionValue(cursor, "db!!.rawQuery(select, null)");
            } catch (SQLiteException e) {
                Log.i("BUS_LUBLIN", e.getLocalizedMessage());
                callback.invoke(null);
                return;
            }
            while (cursor.moveToNext()) {
                boolean isValid = true;
                String routeIdString = cursor.getString(0);
                if (Intrinsics.areEqual(routeIdString, "")) {
                    isValid = false;
                }
                String routeShortNameString = cursor.getString(1);
                // A null short name throws here, before the empty check is reached.
                Intrinsics.checkNotNullExpressionValue(routeShortNameString, "c.getString(1)");
                // Every space becomes a line break, for example "N 1" becomes "N" and "1" on two
                // lines.
                String routeShortNameString2 = StringsKt.replace(routeShortNameString, ' ', '\n', false);
                if (Intrinsics.areEqual(routeShortNameString2, "")) {
                    isValid = false;
                }
                String routeLongNameString = cursor.getString(2);
                // The long name is not checked, so a row with an empty one is still kept.
                String routeTypeString = cursor.getString(3);
                if (Intrinsics.areEqual(routeTypeString, "")) {
                    isValid = false;
                }
                String tripHeadsignString = cursor.getString(4);
                if (Intrinsics.areEqual(tripHeadsignString, "")) {
                    isValid = false;
                }
                String tripIds = cursor.getString(5);
                String tripId = "";
                // Only the first id of the concatenated list is kept, for example "t7,t9,t12"
                // gives "t7"; a null list leaves the id empty.
                if (!(tripIds == null || StringsKt.split(tripIds, new String[]{","}, false, 0).size() <= 0)) {
                    tripId = (String) StringsKt.split(tripIds, new String[]{","}, false, 0).get(0);
                }
                if (isValid && !Intrinsics.areEqual(routeShortNameString2, "")) {
                    Intrinsics.checkNotNullExpressionValue(routeIdString, "routeIdString");
                    Intrinsics.checkNotNullExpressionValue(routeLongNameString, "routeLongNameString");
                    Intrinsics.checkNotNullExpressionValue(routeTypeString, "routeTypeString");
                    Intrinsics.checkNotNullExpressionValue(tripHeadsignString, "tripHeadsignString");
                    routes.add(new Route(routeIdString, tripId, routeShortNameString2, routeLongNameString, routeTypeString, tripHeadsignString, null, null, 192));
                }
            }
            cursor.close();
            arrayList = routes;
        }
        callback.invoke(arrayList);
    }
}
