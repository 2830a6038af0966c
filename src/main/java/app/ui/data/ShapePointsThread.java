/*
 * Loads the shape points of one trip on a background thread and hands them to a callback as a list
 * of LatLng values. The query follows the trip's shape_id into the shapes table and orders the
 * rows by shape_pt_sequence, so points come out in sequence order. An unknown trip, or one with no
 * shape rows, gives an empty list. A failure to open the database or an SQLiteException gives
 * null.
 */
package app.ui.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ShapePointsThread extends Thread {
    public final Function1<? super ArrayList<LatLng>, Unit> callback;
    public final GtfsDatabase helper;
    public final String tripId;

    public ShapePointsThread(GtfsDatabase helper, Function1<? super ArrayList<LatLng>, Unit> callback, String tripId) {
        this.helper = helper;
        this.callback = callback;
        this.tripId = tripId;
    }

    @Override
    public void run() {
        Function1<? super ArrayList<LatLng>, Unit> callback = this.callback;
        GtfsDatabase helper = this.helper;
        String tripId2 = this.tripId;
        SQLiteDatabase database = helper.database;
        ArrayList<LatLng> arrayList = null;
        // openDatabaseIfNeeded runs only when the helper holds no database yet; if it returns
        // false the callback gets null.
        if (database != null || helper.openDatabaseIfNeeded()) {
            ArrayList<LatLng> points = new ArrayList<>();
            // single quotes are doubled so the value stays inside its SQL string literal
            String query = "SELECT s.shape_pt_lat, s.shape_pt_lon FROM shapes s INNER JOIN trips t ON t.shape_id = s.shape_id WHERE t.trip_id = '" + String.valueOf(tripId2).replace("'", "''") + "' ORDER BY s.shape_pt_sequence";
            Cursor cursor = null;
            try {
                // Read again instead of using the local copy, which is null when the database had
                // to be opened.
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
                // Column 0 is latitude and column 1 is longitude, matching the order in the
                // select.
                points.add(new LatLng(cursor.getDouble(0), cursor.getDouble(1)));
            }
            cursor.close();
            arrayList = points;
        }
        callback.invoke(arrayList);
    }
}
