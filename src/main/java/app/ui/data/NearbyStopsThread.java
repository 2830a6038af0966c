/*
 * Finds every stop inside a latitude and longitude box around a point on a background thread and
 * gives them to a callback, nearest first. The box comes from the distance and the helper's
 * earthRadius, and its bounds are written as numbers into the query. helper.queryStops receives
 * that query with a Location at the centre. The returned list is sorted ascending by each Stop's
 * distance before the callback runs.
 */
package app.ui.data;

import it.briderix.busuniversal.model.Stop;
import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.location.Location;

public final class NearbyStopsThread extends Thread {
    public final Function1<? super ArrayList<Stop>, Unit> callback;
    public final double distanceMeters;
    public final GtfsDatabase helper;
    public final double latitude;
    public final double longitude;

    public NearbyStopsThread(GtfsDatabase helper, double distanceMeters, double latitude, double longitude, Function1<? super ArrayList<Stop>, Unit> callback) {
        this.helper = helper;
        this.distanceMeters = distanceMeters;
        this.latitude = latitude;
        this.longitude = longitude;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Half-height is distance/radius radians in degrees, and half-width grows by
        // 1/cos(latitude). Example: 1000 m with radius 6,378,137 m gives about 0.009° of latitude,
        // and at 60° about 0.018° of longitude.
        double change = (this.distanceMeters / this.helper.earthRadius) * 180.0d;
        double deltaLongitude = ((this.distanceMeters / (this.helper.earthRadius * Math.cos((this.latitude * Math.PI) / 180.0d))) * 180.0d) / Math.PI;
        // The latitude half-height does not depend on position; only the longitude width widens
        // away from the equator.
        double dLatitude = change / Math.PI;
        double negLatitude = this.latitude - dLatitude;
        double posLatitude = this.latitude + dLatitude;
        double negLongitude = this.longitude - deltaLongitude;
        double posLongitude = this.longitude + deltaLongitude;
        // The centre point handed to queryStops; its provider name is left empty.
        Location point = new Location("");
        point.setLatitude(this.latitude);
        point.setLongitude(this.longitude);
        ArrayList<Stop> stops = this.helper.queryStops("SELECT stop_id, stop_code, stop_name, stop_desc, stop_lat, stop_lon, routes FROM stops WHERE stop_lat > " + negLatitude + "  AND stop_lat < " + posLatitude + " AND stop_lon > " + negLongitude + " AND stop_lon < " + posLongitude, point);
        // nearest first
        if (stops != null) stops.sort((a, b) -> Integer.compare(a.distance, b.distance));
        // A null result from queryStops skips the sort and reaches the callback as null.
        this.callback.invoke(stops);
    }
}
