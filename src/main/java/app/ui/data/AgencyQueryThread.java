/*
 * Reads every row of the agency table on a background thread and hands the resulting Agency list
 * to a callback. run opens the database through the shared GtfsDatabase helper only when the
 * helper's database field is still null. It then runs one fixed query and builds an Agency from
 * each row whose name and id are not empty. The callback gets null when the database cannot be
 * opened or the query raises an SQLiteException. Otherwise it gets the list, which is empty when
 * the table has no usable rows.
 */
package app.ui.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import it.briderix.busuniversal.model.Agency;

import java.util.ArrayList;

public final class AgencyQueryThread extends Thread {
    /**
     * Receives the list, or null on failure, and is called from run on this worker thread.
     */
    public final Function1<? super ArrayList<Agency>, Unit> callback;
    public final GtfsDatabase helper;

    public AgencyQueryThread(GtfsDatabase helper, Function1<? super ArrayList<Agency>, Unit> callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void run() {
        Function1<? super ArrayList<Agency>, Unit> callback = this.callback;
        GtfsDatabase helper = this.helper;
        SQLiteDatabase database = helper.database;
        ArrayList<Agency> arrayList = null;
        if (database != null || helper.openDatabaseIfNeeded()) {
            ArrayList<Agency> agencies = new ArrayList<>();
            Cursor cursor;
            try {
                // Read again from the helper instead of using the local copy, which is still null
                // when openDatabaseIfNeeded had to open the database.
                SQLiteDatabase db = this.helper.database;
                Intrinsics.checkNotNull(db);
                String sql = "SELECT agency_url, agency_name, agency_timezone, agency_id FROM agency";
                cursor = db.rawQuery(sql, null);
                Intrinsics.checkNotNullExpressionValue(cursor, "db!!.rawQuery(select, null)");
            } catch (SQLiteException e) {
                Log.i("BUS_LUBLIN", e.getLocalizedMessage());
                callback.invoke(null);
                return;
            }
            while (cursor.moveToNext()) {
                // Rows with an empty name or id are skipped, while url and timezone may be empty.
                // A null in any column passes this check and makes the non-null checks below
                // throw.
                boolean isValid = true;
                String agencyUrlString = cursor.getString(0);
                String agencyNameString = cursor.getString(1);
                if (Intrinsics.areEqual(agencyNameString, "")) {
                    isValid = false;
                }
                String agencyTimezoneString = cursor.getString(2);
                String agencyIdString = cursor.getString(3);
                if (Intrinsics.areEqual(agencyIdString, "")) {
                    isValid = false;
                }
                if (isValid) {
                    Intrinsics.checkNotNullExpressionValue(agencyUrlString, "agencyUrlString");
                    Intrinsics.checkNotNullExpressionValue(agencyNameString, "agencyNameString");
                    Intrinsics.checkNotNullExpressionValue(agencyTimezoneString, "agencyTimezoneString");
                    Intrinsics.checkNotNullExpressionValue(agencyIdString, "agencyIdString");
                    agencies.add(new Agency(agencyUrlString, agencyNameString, agencyTimezoneString, agencyIdString));
                }
            }
            cursor.close();
            arrayList = agencies;
        }
        callback.invoke(arrayList);
    }
}
