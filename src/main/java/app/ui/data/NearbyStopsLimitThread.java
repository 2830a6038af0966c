/*
 * Finds stops inside a latitude and longitude box around a point on a background thread,
 * optionally capped at a row count, and hands the result to a callback. run derives the box
 * half-sizes from the distance and the helper's earthRadius and writes the bounds as numbers into
 * the query. It passes that query, with a Location at the centre, to helper.queryStops, and the
 * result goes to the callback without sorting.
 */
package app.ui.data;

import it.briderix.busuniversal.model.Stop;
import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.location.Location;

public final class NearbyStopsLimitThread extends Thread {
    public final Function1<? super ArrayList<Stop>, Unit> callback;
    public final double distanceMeters;
    public final GtfsDatabase helper;
    public final double latitude;
    /**
     * A null limit leaves out the LIMIT clause, so every stop in the box is returned.
     */
    public final Integer limit;
    public final double longitude;

    public NearbyStopsLimitThread(GtfsDatabase helper, double distanceMeters, double latitude, double longitude, Integer limit, Function1<? super ArrayList<Stop>, Unit> callback) {
        this.helper = helper;
        this.distanceMeters = distanceMeters;
        this.latitude = latitude;
        this.longitude = longitude;
        this.limit = limit;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The box half-height is distance/radius radians turned into degrees, and the longitude
        // half-width grows by 1/cos(latitude). Example: 500 m with radius 6,378,137 m gives about
        // 0.0045° of latitude, and at 60° latitude about 0.009° of longitude.
        double change = (this.distanceMeters / this.helper.earthRadius) * 180.0d;
        // Near the poles the cosine approaches zero and this width grows without bound; the box
        // also does not wrap around at 180 degrees of longitude.
        double deltaLongitude = ((this.distanceMeters / (this.helper.earthRadius * Math.cos((this.latitude * Math.PI) / 180.0d))) * 180.0d) / Math.PI;
        double dLatitude = change / Math.PI;
        double negLatitude = this.latitude - dLatitude;
        double posLatitude = this.latitude + dLatitude;
        double negLongitude = this.longitude - deltaLongitude;
        double posLongitude = this.longitude + deltaLongitude;
        Integer num = this.limit;
        // The limit applies to the box rows with no ordering, so which stops are kept is up to
        // SQLite and need not be the nearest ones.
        String query = num != null ? "SELECT stop_id, stop_code, stop_name, stop_desc, stop_lat, stop_lon, routes FROM stops WHERE stop_lat > " + negLatitude + " AND stop_lat < " + posLatitude + " AND stop_lon > " + negLongitude + " AND stop_lon < " + posLongitude + " LIMIT " + num : "SELECT stop_id, stop_code, stop_name, stop_desc, stop_lat, stop_lon, routes FROM stops WHERE stop_lat > " + negLatitude + " AND stop_lat < " + posLatitude + " AND stop_lon > " + negLongitude + " AND stop_lon < " + posLongitude;
        Location point2 = new Location("");
        point2.setLatitude(this.latitude);
        point2.setLongitude(this.longitude);
        this.callback.invoke(this.helper.queryStops(query, point2));
    }
}
