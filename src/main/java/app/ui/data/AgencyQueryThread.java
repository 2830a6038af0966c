package app.ui.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import f.x.c.j;

import it.briderix.busuniversal.model.Agency;

import java.util.ArrayList;

/**
 * Reads every agency on this background thread and calls the callback exactly once. It gets null
 * if the database cannot be opened or the query fails, otherwise a list, possibly empty.
 */
public final class AgencyQueryThread extends Thread {
    public final f.x.b.l_2 callback;
    public final GtfsDatabase helper;

    public AgencyQueryThread(GtfsDatabase helper, f.x.b.l_2 callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void run() {
        f.x.b.l_2 callback = this.callback;
        GtfsDatabase helper = this.helper;
        SQLiteDatabase database = helper.database;
        ArrayList<Agency> arrayList = null;
        if (database != null || helper.openDatabaseIfNeeded()) {
            ArrayList<Agency> agencies = new ArrayList<>();
            Cursor cursor;
            try {
                SQLiteDatabase db = this.helper.database;
                j.c(db);
                String sql = "SELECT agency_url, agency_name, agency_timezone, agency_id FROM agency";
                cursor = db.rawQuery(sql, null);
                j.d(cursor, "db!!.rawQuery(select, null)");
            } catch (SQLiteException e) {
                Log.i("BUS_LUBLIN", e.getLocalizedMessage());
                callback.invoke(null);
                return;
            }
            while (cursor.moveToNext()) {
                boolean isValid = true;
                String agencyUrlString = cursor.getString(0);
                String agencyNameString = cursor.getString(1);
                // Rows with an empty name or id are skipped. An empty url or timezone is still
                // accepted.
                if (j.a(agencyNameString, "")) {
                    isValid = false;
                }
                String agencyTimezoneString = cursor.getString(2);
                String agencyIdString = cursor.getString(3);
                if (j.a(agencyIdString, "")) {
                    isValid = false;
                }
                if (isValid) {
                    j.d(agencyUrlString, "agencyUrlString");
                    j.d(agencyNameString, "agencyNameString");
                    j.d(agencyTimezoneString, "agencyTimezoneString");
                    j.d(agencyIdString, "agencyIdString");
                    agencies.add(new Agency(agencyUrlString, agencyNameString, agencyTimezoneString, agencyIdString));
                }
            }
            cursor.close();
            arrayList = agencies;
        }
        callback.invoke(arrayList);
    }
}
