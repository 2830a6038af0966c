/*
 * A mutable record for a route as shown at a stop: identifiers, names, type, headsign, bus id and
 * a list of upcoming RouteTime entries. It moves between components as a Parcel or through Java
 * serialization. The Parcel holds six strings, then the time count, then each RouteTime inline,
 * then busId last, and RouteCreator reads them in that order. A mask constructor substitutes
 * defaults for chosen arguments, and the no-argument constructor uses it to start from all
 * defaults. equals and hashCode cover all eight fields and compare times as an ordered list.
 */
package it.briderix.busuniversal.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

@SuppressLint("ParcelCreator")
public final class Route implements Parcelable, Serializable {

    public static final Parcelable.Creator<Route> CREATOR = new RouteCreator();

    public String id;

    public String tripId;

    public String shortname;

    public String longname;

    public String type;

    public String headsign;

    public ArrayList<RouteTime> times;

    public String busId;

    public Route() {
        // Mask 255 is binary 11111111, so all eight bits are set and every null passed here is
        // replaced: each string becomes empty and times becomes a new empty list.
        this(null, null, null, null, null, null, null, null, 255);
    }

    public Route(String id, String tripId, String shortname, String longname, String type, String headsign, ArrayList<RouteTime> times, String busId) {
        this.id = id;
        this.tripId = tripId;
        this.shortname = shortname;
        this.longname = longname;
        this.type = type;
        this.headsign = headsign;
        this.times = times;
        this.busId = busId;
    }

    // Each set bit in mask replaces the matching argument with its default value
    public Route(String id, String tripId, String shortname, String longname, String type, String headsign, ArrayList times, String busId, int mask) {
        // Bit values 1, 2, 4 and so on up to 128 map to id, tripId, shortname, longname, type,
        // headsign, times and busId, in argument order. For example, mask 5 (1 + 4) blanks id and
        // shortname and keeps the other six arguments as given; the replaced arguments may be
        // null.
        this((mask & 1) != 0 ? "" : id, (mask & 2) != 0 ? "" : tripId, (mask & 4) != 0 ? "" : shortname,
                (mask & 8) != 0 ? "" : longname, (mask & 16) != 0 ? "" : type, (mask & 32) != 0 ? "" : headsign,
                (mask & 64) != 0 ? new ArrayList() : times, (mask & 128) != 0 ? "" : busId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Route) {
                Route route = (Route) other;
                if (Objects.equals(this.id, route.id) && Objects.equals(this.tripId, route.tripId) && Objects.equals(this.shortname, route.shortname) && Objects.equals(this.longname, route.longname) && Objects.equals(this.type, route.type) && Objects.equals(this.headsign, route.headsign) && Objects.equals(this.times, route.times) && Objects.equals(this.busId, route.busId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String id = this.id;
        int busIdHash = 0;
        // Uses a 31-multiplier chain over all eight fields in equals order, with null adding 0.
        // times contributes its list hash, which depends on each RouteTime hash and on their
        // order.
        int idPart = (id != null ? id.hashCode() : 0) * 31;
        String tripId = this.tripId;
        int tripIdPart = (idPart + (tripId != null ? tripId.hashCode() : 0)) * 31;
        String shortname = this.shortname;
        int shortnamePart = (tripIdPart + (shortname != null ? shortname.hashCode() : 0)) * 31;
        String longname = this.longname;
        int longnamePart = (shortnamePart + (longname != null ? longname.hashCode() : 0)) * 31;
        String type = this.type;
        int typePart = (longnamePart + (type != null ? type.hashCode() : 0)) * 31;
        String headsign = this.headsign;
        int headsignPart = (typePart + (headsign != null ? headsign.hashCode() : 0)) * 31;
        ArrayList<RouteTime> times = this.times;
        int timesPart = (headsignPart + (times != null ? times.hashCode() : 0)) * 31;
        String busId = this.busId;
        if (busId != null) {
            busIdHash = busId.hashCode();
        }
        return timesPart + busIdHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Route(id=");
        sb.append(this.id);
        sb.append(", tripId=");
        sb.append(this.tripId);
        sb.append(", shortname=");
        sb.append(this.shortname);
        sb.append(", longname=");
        sb.append(this.longname);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", headsign=");
        sb.append(this.headsign);
        sb.append(", times=");
        sb.append(this.times);
        sb.append(", busId=");
        sb.append(this.busId);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.tripId);
        parcel.writeString(this.shortname);
        parcel.writeString(this.longname);
        parcel.writeString(this.type);
        parcel.writeString(this.headsign);
        ArrayList<RouteTime> times = this.times;
        // times must be non-null here. Its size is written before the entries so the reader can
        // size the list and know where busId starts.
        parcel.writeInt(times.size());
        for (RouteTime time : times) {
            time.writeToParcel(parcel, 0);
        }
        // busId comes after the variable-length times block, so it can only be read once every
        // RouteTime has been consumed.
        parcel.writeString(this.busId);
    }

    public static final class RouteCreator implements Creator {

        @Override
        public final Route createFromParcel(Parcel parcel) {
            String id = parcel.readString();
            String tripId = parcel.readString();
            String shortname = parcel.readString();
            String longname = parcel.readString();
            String type = parcel.readString();
            String headsign = parcel.readString();
            int timeCount = parcel.readInt();
            ArrayList<RouteTime> times = new ArrayList<>(timeCount);
            while (timeCount != 0) {
                times.add(RouteTime.CREATOR.createFromParcel(parcel));
                timeCount--;
            }
            // The final readString runs after the loop, so it picks up busId from just past the
            // last RouteTime.
            return new Route(id, tripId, shortname, longname, type, headsign, times, parcel.readString());
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    }

}
