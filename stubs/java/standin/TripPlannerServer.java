// Stand-in for the OpenTripPlanner server the trip planner asks (https://otp.transit.example/otp),
// which cannot be reached here. Written from the app's caller (TripPlannerSearchActivity): a small
// HTTP server on 127.0.0.1 answering GET <base>/routers/{router}/plan?fromPlace=lat,lon&toPlace=lat,lon
// &date=yyyyMMdd&time=HH:mm with HTTP basic auth. It plans from the request's coordinates: a walking
// itinerary (straight line at 1.3 m/s) and, from the GTFS SQLite timetable, one riding a trip between
// the stops nearest the two places. Missing coordinates give a JSON "error". The caller sets the
// system property busuniversal.planner.url to url().
package standin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers HTTP plan requests on the loopback server. handle checks the path and the basic-auth
 * header, and plan reads the four query values. plan then builds a map holding one walking
 * itinerary plus, when the timetable has one, a single-trip transit itinerary, and write turns
 * that map into JSON. For each request, transit opens the GTFS SQLite file read-only and tries
 * every pairing of the three stops nearest each place against trips of that day and of the day
 * before. It keeps the ride that arrives earliest, then the one that leaves latest. Unlike
 * OpenTripPlanner, which routes over a street and transit graph and can return several transit
 * itineraries, this server builds no graph and gives at most these two.
 */
public final class TripPlannerServer extends LoopbackServer<TripPlannerServer> {
    /**
     * Walking is a straight great-circle line at this fixed speed, never along streets as
     * OpenTripPlanner routes it, and no request parameter changes the speed.
     */
    static final double WALK_SPEED = 1.3; // metres per second
    static final String FEED_ID = "1";    // ids are answered as "1:<gtfs id>"
    static final int STOPS_TRIED = 3;     // nearest stops tried at each end
    private static final Pattern PLAN_PATH = Pattern.compile("/otp/routers/[^/]+/plan");
    private static final Pattern TIME = Pattern.compile("(\\d{2}):(\\d{2})");

    private final File db;

    /** Accepts the credentials the app sends (otpuser / YOUR_OTP_PASSWORD). */
    public TripPlannerServer(File db) {
        this.db = db;
    }

    /** Base URL ending in /otp, the value for busuniversal.planner.url. */
    public String url() {
        return url("/otp");
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String json = "application/json; charset=utf-8";
        try {
            Matcher path = PLAN_PATH.matcher(ex.getRequestURI().getPath());
            if (!path.matches()) {
                SchedulesServer.send(ex, 404, json, "{\"error\":{\"id\":404,\"msg\":\"not found\"}}");
            } else if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"OTP\"");
                SchedulesServer.send(ex, 401, json, "{\"error\":{\"id\":401,\"msg\":\"unauthorized\"}}");
            } else {
                // Only fromPlace, toPlace, date and time are read. Other OpenTripPlanner
                // parameters such as mode, arriveBy or numItineraries are ignored here, so the
                // answer never depends on them.
                Map<String, String> q = SchedulesServer.query(ex.getRequestURI().getRawQuery());
                SchedulesServer.send(ex, 200, json, write(plan(q)));
            }
        } catch (RuntimeException e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("id", 500);
            error.put("msg", String.valueOf(e));
            SchedulesServer.send(ex, 500, json, write(Map.of("error", error)));
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String given;
        try {
            given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return given.equals("otpuser:YOUR_OTP_PASSWORD");
    }

    Map<String, Object> plan(Map<String, String> q) {
        Map<String, Object> answer = new LinkedHashMap<>();
        double[] from = place(q.get("fromPlace"));
        double[] to = place(q.get("toPlace"));
        LocalDate date = date(q.get("date"));
        LocalTime time = time(q.get("time"));
        List<String> bad = new ArrayList<>();
        if (from == null) bad.add("fromPlace");
        if (to == null) bad.add("toPlace");
        if (date == null) bad.add("date");
        if (time == null) bad.add("time");
        if (!bad.isEmpty()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("id", 400);
            error.put("msg", "Missing or unreadable: " + String.join(", ", bad)
                    + " (places are lat,lon; date yyyyMMdd; time HH:mm)");
            answer.put("error", error);
            return answer;
        }
        // The requested date and time are taken in the JVM's default time zone, whereas
        // OpenTripPlanner interprets them in the time zone of its graph.
        long asked = date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        List<Object> itineraries = new ArrayList<>();
        itineraries.add(walking(from, to, asked));
        Map<String, Object> transit = transit(from, to, date, asked);
        if (transit != null) itineraries.add(transit);
        answer.put("plan", Map.of("itineraries", itineraries));
        return answer;
    }

    /** A GTFS service day's time origin: noon minus 12 hours (midnight but on a daylight-saving change). */
    private static long gtfsDayStart(LocalDate day) {
        return day.atTime(LocalTime.NOON).atZone(ZoneId.systemDefault()).minusHours(12).toInstant().toEpochMilli();
    }

    private Map<String, Object> walking(double[] from, double[] to, long start) {
        int metres = metres(from, to);
        Map<String, Object> leg = walkLeg(point("Origin", from), from, point("Destination", to), to, start);
        int seconds = walkSeconds(metres);
        return itinerary(List.of(leg), start, start + seconds * 1000L, seconds, 0, metres);
    }

    /** Walk to one of the stops nearest the origin, ride one trip to one nearest the destination, walk. */
    private Map<String, Object> transit(double[] from, double[] to, LocalDate date, long asked) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            List<StopRow> stops = new ArrayList<>();
            Cursor c = d.rawQuery("SELECT stop_id, stop_code, stop_name, stop_lat, stop_lon FROM stops", null);
            try {
                while (c.moveToNext()) {
                    stops.add(new StopRow(c.getString(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4)));
                }
            } finally {
                c.close();
            }
            List<StopRow> starts = nearest(stops, from);
            List<StopRow> ends = nearest(stops, to);
            // services of the day, and of the day before for its trips past midnight (times of 24:00 on)
            List<Set<String>> services = List.of(SchedulesServer.activeServices(d, date),
                    SchedulesServer.activeServices(d, date.minusDays(1)));
            long[] dayStarts = {gtfsDayStart(date), gtfsDayStart(date.minusDays(1))};

            Ride best = null;
            for (StopRow a : starts) {
                for (StopRow b : ends) {
                    if (a.id.equals(b.id)) continue;
                    int walk1 = walkSeconds(metres(from, a.latLon()));
                    int walk2 = walkSeconds(metres(b.latLon(), to));
                    Cursor r = d.rawQuery("SELECT sa.trip_id, sa.departure_time, sb.arrival_time, t.service_id"
                            + " FROM stop_times sa JOIN stop_times sb ON sb.trip_id = sa.trip_id"
                            + " JOIN trips t ON t.trip_id = sa.trip_id WHERE sa.stop_id = ? AND sb.stop_id = ?"
                            + " AND CAST(sb.stop_sequence AS INTEGER) > CAST(sa.stop_sequence AS INTEGER)",
                            new String[]{a.id, b.id});
                    try {
                        while (r.moveToNext()) {
                            for (int back = 0; back < 2; back++) {
                                if (!services.get(back).contains(r.getString(3))) continue;
                                long dep = dayStarts[back] + SchedulesServer.seconds(r.getString(1)) * 1000L;
                                long arr = dayStarts[back] + SchedulesServer.seconds(r.getString(2)) * 1000L;
                                if (dep < asked + walk1 * 1000L || arr < dep) continue;
                                Ride ride = new Ride(r.getString(0), a, b, dep, arr, walk1, walk2);
                                if (best == null || ride.end() < best.end()
                                        || ride.end() == best.end() && ride.start() > best.start()) best = ride;
                            }
                        }
                    } finally {
                        r.close();
                    }
                }
            }
            return best == null ? null : rideItinerary(d, best, from, to);
        } finally {
            d.close();
        }
    }

    private Map<String, Object> rideItinerary(SQLiteDatabase d, Ride ride, double[] from, double[] to) {
        Map<String, Object> leg = new LinkedHashMap<>();
        Cursor c = d.rawQuery("SELECT t.route_id, t.trip_headsign, r.route_short_name, r.route_long_name, r.route_type"
                + " FROM trips t JOIN routes r ON r.route_id = t.route_id WHERE t.trip_id = ?", new String[]{ride.tripId});
        String routeId = "", headsign = "", shortName = "", longName = "";
        int routeType = 3;
        try {
            if (c.moveToFirst()) {
                routeId = nz(c.getString(0));
                headsign = nz(c.getString(1));
                shortName = nz(c.getString(2));
                longName = nz(c.getString(3));
                try {
                    routeType = Integer.parseInt(nz(c.getString(4)).trim());
                } catch (NumberFormatException e) {
                    routeType = 3;
                }
            }
        } finally {
            c.close();
        }
        // the trip's stops in order: the ridden part gives the geometry, the distance and the indexes
        List<double[]> points = new ArrayList<>();
        int fromIndex = -1, toIndex = -1, fromSeq = 0, toSeq = 0, index = 0;
        c = d.rawQuery("SELECT st.stop_id, st.stop_sequence, s.stop_lat, s.stop_lon FROM stop_times st"
                + " JOIN stops s ON s.stop_id = st.stop_id WHERE st.trip_id = ?"
                + " ORDER BY CAST(st.stop_sequence AS INTEGER)", new String[]{ride.tripId});
        try {
            for (; c.moveToNext(); index++) {
                String id = c.getString(0);
                if (fromIndex < 0 && id.equals(ride.from.id)) {
                    fromIndex = index;
                    fromSeq = c.getInt(1);
                }
                if (fromIndex >= 0) points.add(new double[]{c.getDouble(2), c.getDouble(3)});
                if (fromIndex >= 0 && index > fromIndex && id.equals(ride.to.id)) {
                    toIndex = index;
                    toSeq = c.getInt(1);
                    break;
                }
            }
        } finally {
            c.close();
        }
        double rideMetres = 0;
        for (int i = 1; i < points.size(); i++) rideMetres += distance(points.get(i - 1), points.get(i));

        Map<String, Object> boardAt = stopPoint(ride.from);
        boardAt.put("stopIndex", fromIndex);
        boardAt.put("stopSequence", fromSeq);
        Map<String, Object> alightAt = stopPoint(ride.to);
        alightAt.put("stopIndex", toIndex);
        alightAt.put("stopSequence", toSeq);

        leg.put("startTime", ride.dep);
        leg.put("endTime", ride.arr);
        leg.put("distance", rideMetres);
        leg.put("route", shortName.isEmpty() ? longName : shortName);
        leg.put("routeType", routeType);
        leg.put("routeId", FEED_ID + ":" + routeId);
        leg.put("routeShortName", shortName);
        leg.put("headsign", headsign);
        leg.put("tripId", FEED_ID + ":" + ride.tripId);
        leg.put("from", boardAt);
        leg.put("to", alightAt);
        leg.put("legGeometry", geometry(points));

        List<Object> legs = new ArrayList<>();
        int walkMetres = 0;
        int first = metres(from, ride.from.latLon());
        if (first > 0) {
            legs.add(walkLeg(point("Origin", from), from, stopPoint(ride.from), ride.from.latLon(), ride.start()));
            walkMetres += first;
        }
        legs.add(leg);
        int last = metres(ride.to.latLon(), to);
        if (last > 0) {
            legs.add(walkLeg(stopPoint(ride.to), ride.to.latLon(), point("Destination", to), to, ride.arr));
            walkMetres += last;
        }
        return itinerary(legs, ride.start(), ride.end(), ride.walk1 + ride.walk2, (int) ((ride.arr - ride.dep) / 1000),
                walkMetres);
    }

    /** start and end in epoch milliseconds; the other times in seconds. */
    private static Map<String, Object> itinerary(List<Object> legs, long start, long end,
                                                 int walkTime, int transitTime, int walkMetres) {
        int duration = (int) ((end - start) / 1000);
        Map<String, Object> it = new LinkedHashMap<>();
        it.put("duration", duration);
        it.put("walkTime", walkTime);
        it.put("transitTime", transitTime);
        it.put("waitingTime", Math.max(0, duration - walkTime - transitTime));
        it.put("walkDistance", (double) walkMetres); // the planner writes distances as decimals
        // Always 0, because each transit itinerary rides exactly one trip. OpenTripPlanner can
        // plan itineraries that change vehicles and reports their transfer count here.
        it.put("transfers", 0);
        it.put("legs", legs);
        return it;
    }

    private static Map<String, Object> walkLeg(Map<String, Object> fromPoint, double[] from,
                                               Map<String, Object> toPoint, double[] to, long start) {
        int metres = metres(from, to);
        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("startTime", start);
        leg.put("endTime", start + walkSeconds(metres) * 1000L);
        leg.put("distance", (double) metres);
        leg.put("from", fromPoint);
        leg.put("to", toPoint);
        leg.put("legGeometry", geometry(List.of(from, to)));
        return leg;
    }

    private static Map<String, Object> geometry(List<double[]> points) {
        return Map.of("points", encodePolyline(points));
    }

    private static Map<String, Object> point(String name, double[] latLon) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("name", name);
        p.put("lat", latLon[0]);
        p.put("lon", latLon[1]);
        return p;
    }

    private static Map<String, Object> stopPoint(StopRow s) {
        Map<String, Object> p = point(s.name, s.latLon());
        p.put("stopId", FEED_ID + ":" + s.id);
        p.put("stopCode", s.code);
        return p;
    }

    private static List<StopRow> nearest(List<StopRow> stops, double[] p) {
        List<StopRow> sorted = new ArrayList<>(stops);
        sorted.sort(Comparator.comparingDouble(s -> distance(p, s.latLon())));
        return sorted.subList(0, Math.min(STOPS_TRIED, sorted.size()));
    }

    private static int metres(double[] a, double[] b) {
        return (int) Math.round(distance(a, b));
    }

    private static int walkSeconds(int metres) {
        return (int) Math.round(metres / WALK_SPEED);
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
        double dLa = la2 - la1, dLo = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Encoded polyline: each point as the change of latitude, then of longitude, from the point before,
     * in 1e-5 degrees; each value doubled (a negative one also bit-inverted), then written in 5-bit
     * groups from the lowest, every group but the last marked with 0x20, each plus 63 as a character.
     */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lon - lastLon, out);
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** "lat,lon"; null when missing or unreadable. */
    static double[] place(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        if (p.length != 2) return null;
        try {
            double lat = Double.parseDouble(p[0]), lon = Double.parseDouble(p[1]);
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || Double.isNaN(lat) || Double.isNaN(lon)) return null;
            return new double[]{lat, lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** yyyyMMdd; null when missing or unreadable. */
    static LocalDate date(String s) {
        try {
            return s == null ? null : LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** HH:mm; null when missing or unreadable. */
    static LocalTime time(String s) {
        Matcher m = TIME.matcher(s == null ? "" : s);
        if (!m.matches()) return null;
        int h = Integer.parseInt(m.group(1)), min = Integer.parseInt(m.group(2));
        return h > 23 || min > 59 ? null : LocalTime.of(h, min);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** JSON text of maps, lists, strings, numbers and booleans; doubles always with a decimal point. */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object v, StringBuilder out) {
        if (v == null) {
            out.append("null");
        } else if (v instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) out.append(',');
                first = false;
                write(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
            }
            out.append('}');
        } else if (v instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) out.append(',');
                first = false;
                write(o, out);
            }
            out.append(']');
        } else if (v instanceof Double) {
            out.append(String.format(Locale.ROOT, "%.7f", (Double) v));
        } else if (v instanceof Number || v instanceof Boolean) {
            out.append(v);
        } else {
            out.append('"');
            for (char ch : v.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') out.append('\\').append(ch);
                else if (ch < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                else out.append(ch);
            }
            out.append('"');
        }
    }

    private static final class StopRow {
        final String id, code, name;
        final double lat, lon;

        StopRow(String id, String code, String name, double lat, double lon) {
            this.id = id;
            this.code = code == null ? "" : code;
            this.name = name == null ? "" : name;
            this.lat = lat;
            this.lon = lon;
        }

        double[] latLon() {
            return new double[]{lat, lon};
        }
    }

    private static final class Ride {
        final String tripId;
        final StopRow from, to;
        final long dep, arr;         // epoch milliseconds
        final int walk1, walk2;      // seconds

        Ride(String tripId, StopRow from, StopRow to, long dep, long arr, int walk1, int walk2) {
            this.tripId = tripId;
            this.from = from;
            this.to = to;
            this.dep = dep;
            this.arr = arr;
            this.walk1 = walk1;
            this.walk2 = walk2;
        }

        /** Leaves the origin just in time for the departure. */
        long start() {
            return dep - walk1 * 1000L;
        }

        long end() {
            return arr + walk2 * 1000L;
        }
    }
}
