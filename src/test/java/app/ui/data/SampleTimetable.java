/*
 * Builds a fresh SQLite timetable file for tests and moves its dates onto the current week. It
 * then records matching validity preferences and makes the result the GtfsDatabase singleton. run
 * executes class-path SQL scripts statement by statement.
 */
package app.ui.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Installs the sample timetable (class-path gtfs/schema.sql + gtfs/sample_timetable.sql) as
 * filesDir/gtfs_lublin.db. Its one calendar week is moved to run from yesterday to today + 5 (day_of_week
 * set to match), the validity metadata is saved as that week with revision 1, and the GtfsDatabase
 * singleton is renewed on this context.
 */
public final class SampleTimetable {
    /** First day of the calendar week in sample_timetable.sql. */
    public static final LocalDate SQL_WEEK = new LocalDate(2026, 1, 5);

    private SampleTimetable() {}

    /** Returns the renewed GtfsDatabase.get(context). */
    public static GtfsDatabase install(Context context) {
        File file = new File(context.getFilesDir(), "gtfs_lublin.db");
        file.getParentFile().mkdirs();
        // Deleting first means the tables are created from scratch instead of being added to a
        // previous test's file.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        run(db, "gtfs/schema.sql");
        run(db, "gtfs/sample_timetable.sql");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // date(date, 'N days') shifts every date by N, the number of days from SQL_WEEK to
        // yesterday. The week's first day then lands on yesterday, and N may be negative.
        db.execSQL("UPDATE calendar_dates SET date = date(date, ? || ' days')",
                new Object[] {Days.daysBetween(SQL_WEEK, yesterday).getDays()});
        // %w counts Sunday as 0, so (w + 6) % 7 + 2 turns Monday into 2 and Sunday into 8.
        db.execSQL("UPDATE calendar_dates SET day_of_week = (strftime('%w', date) + 6) % 7 + 2");
        db.close();
        context.getSharedPreferences("database.save", Context.MODE_PRIVATE).edit()
                .putString("DatabaseValidityStart", yesterday.toString("yyyyMMdd"))
                .putString("DatabaseValidityEnd", yesterday.plusDays(6).toString("yyyyMMdd"))
                .putString("Revision", "1").commit();
        GtfsDatabase gtfs = DatabaseFactory.INSTANCE.invoke(context);
        // Storing the instance in the companion's value makes it the one that GtfsDatabase.get
        // returns.
        GtfsDatabase.Companion.value = gtfs;
        return gtfs;
    }

    /** Runs each ';'-ended statement of a class-path SQL file ("--" lines are comments). */
    public static void run(SQLiteDatabase db, String resource) {
        try (InputStream in = SampleTimetable.class.getClassLoader().getResourceAsStream(resource)) {
            // (?m) makes ^ and $ match at every line, so only whole lines starting with -- are
            // removed.
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            // Splits only where ';' ends a line or the text, so a semicolon inside a line stays in
            // its statement.
            for (String statement : sql.split(";\\s*(\\n|$)")) {
                // Skips empty pieces, such as the one after the final ';'.
                if (!statement.isBlank()) db.execSQL(statement);
            }
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }
}
