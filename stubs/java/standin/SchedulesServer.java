// Stand-in for the city's schedules web service (SchedulesService.svc), which cannot be reached here.
// Written from the app's callers (RouteFetcher, AgeResponseHandler): a small HTTP server on
// 127.0.0.1 answering GET <base>/GetAge with <int>N</int> and GET <base>/GetTimeTableReal?nBusStopId=ID
// with <Departures><D r="route" m="1|2|3" v="..."/>...</Departures>, the departures of that stop
// computed for the current time from the GTFS SQLite timetable. The caller sets the system property
// busuniversal.schedules.url to url().
package standin;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SchedulesServer extends LoopbackServer<SchedulesServer> {
    /** AgeResponseHandler stores the served number plus this; RouteFetcher sends it back as header Age. */
    public static final int AGE_OFFSET = 376;
    static final String BASE_PATH = "/SchedulesService.svc";
    /** Departures up to this many minutes ahead are listed. */
    static final int HORIZON_MINUTES = 4 * 60;
    /** Departures closer than this are given as "N min" (mode 2), later ones as a clock time (mode 3). */
    static final int REAL_TIME_MINUTES = 30;

    private final File db;
    private final int age;
    private final Clock clock;

    public SchedulesServer(File db, int age) {
        this(db, age, Clock.systemDefaultZone());
    }

    /** clock gives "now" for the departures (and its zone the local time of the timetable). */
    public SchedulesServer(File db, int age, Clock clock) {
        this.db = db;
        this.age = age;
        this.clock = clock;
    }

    /** Base URL, the value for busuniversal.schedules.url. */
    public String url() {
        return url(BASE_PATH);
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "");
            } else if (path.equals(BASE_PATH + "/GetAge")) {
                send(ex, 200, "<int>" + age + "</int>");
            } else if (path.equals(BASE_PATH + "/GetTimeTableReal")) {
                String stopId = query(ex.getRequestURI().getRawQuery()).get("nBusStopId");
                if (!String.valueOf(age + AGE_OFFSET).equals(ex.getRequestHeaders().getFirst("Age"))) {
                    send(ex, 403, "");
                } else if (stopId == null || stopId.isEmpty()) {
                    send(ex, 400, "");
                } else {
                    send(ex, 200, departuresXml(stopId));
                }
            } else {
                send(ex, 404, "");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "");
        }
    }

    String departuresXml(String stopId) {
        LocalDateTime now = LocalDateTime.now(clock);
        int nowSec = now.toLocalTime().toSecondOfDay();
        List<Departure> departures = new ArrayList<>();
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // today's services from now on, and yesterday's running past midnight (times of 24:00 on)
            for (int back = 0; back <= 1; back++) {
                Set<String> services = activeServices(d, now.toLocalDate().minusDays(back));
                int from = nowSec + back * 86400;
                Cursor c = d.rawQuery("SELECT r.route_short_name, st.departure_time, t.service_id FROM stop_times st"
                        + " JOIN trips t ON t.trip_id = st.trip_id JOIN routes r ON r.route_id = t.route_id"
                        + " WHERE st.stop_id = ?", new String[]{stopId});
                try {
                    while (c.moveToNext()) {
                        int sec = seconds(c.getString(1));
                        if (sec >= from && sec <= from + HORIZON_MINUTES * 60 && services.contains(c.getString(2))) {
                            departures.add(new Departure(c.getString(0), sec - from));
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } finally {
            d.close();
        }
        departures.sort((a, b) -> Integer.compare(a.inSeconds, b.inSeconds));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Departures>");
        for (Departure dep : departures) {
            int minutes = dep.inSeconds / 60;
            String mode;
            String value;
            if (minutes == 0) {
                mode = "1"; // departing now
                value = ">>>";
            } else if (minutes < REAL_TIME_MINUTES) {
                mode = "2"; // real time, minutes to go
                value = minutes + " min";
            } else {
                mode = "3"; // planned clock time
                int at = (nowSec + dep.inSeconds) % 86400;
                value = String.format(Locale.ROOT, "%02d:%02d", at / 3600, at / 60 % 60);
            }
            xml.append("<D r=\"").append(attr(dep.route)).append("\" m=\"").append(mode)
                    .append("\" v=\"").append(attr(value)).append("\"/>");
        }
        return xml.append("</Departures>").toString();
    }

    private static final class Departure {
        final String route;
        final int inSeconds;

        Departure(String route, int inSeconds) {
            this.route = route;
            this.inSeconds = inSeconds;
        }
    }

    /**
     * Service ids running on the given day: calendar_dates rows of that date with exception_type 1;
     * when there are none, the rows of that weekday (day_of_week Monday 2 .. Sunday 8, as the app
     * reads it). Without calendar_dates rows at all, every service runs.
     */
    static Set<String> activeServices(SQLiteDatabase d, LocalDate day) {
        Set<String> out = new LinkedHashSet<>();
        try {
            collect(d, out, "SELECT DISTINCT service_id FROM calendar_dates WHERE date = ? AND exception_type = 1",
                    day.toString());
            if (out.isEmpty()) {
                collect(d, out, "SELECT DISTINCT service_id FROM calendar_dates WHERE day_of_week = ? AND exception_type = 1",
                        String.valueOf(day.getDayOfWeek().getValue() + 1));
            }
            if (!out.isEmpty() || DatabaseUtils.queryNumEntries(d, "calendar_dates") > 0) return out;
        } catch (SQLiteException noCalendarTable) {
            // every service runs
        }
        collect(d, out, "SELECT DISTINCT service_id FROM trips");
        return out;
    }

    private static void collect(SQLiteDatabase d, Set<String> out, String sql, String... args) {
        Cursor c = d.rawQuery(sql, args);
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            c.close();
        }
    }

    /** "HH:MM:SS" (hours may pass 24) to seconds; -1 when unreadable. */
    static int seconds(String hms) {
        if (hms == null) return -1;
        String[] p = hms.trim().split(":");
        try {
            return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60
                    + (p.length > 2 ? Integer.parseInt(p[2]) : 0);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/xml; charset=utf-8", body);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
