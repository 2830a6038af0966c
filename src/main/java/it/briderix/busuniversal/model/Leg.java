/*
 * An immutable description of one segment of a trip: start and end times, distance, route details,
 * trip and headsign, its two end points and a geometry string. Legs travel between components as
 * Parcels nested inside Itinerary, and they sort through compareTo, which looks only at routeId
 * and the two LegPoints. equals and hashCode, by contrast, use all twelve fields in the same
 * order. The Parcel layout writes the dates through Java serialization, the scalars and strings
 * directly, and the two LegPoints inline with no presence marker, so LegCreator must read
 * everything back in exactly that sequence.
 */
package it.briderix.busuniversal.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

@SuppressLint("ParcelCreator")
public final class Leg implements Comparable, Parcelable {

    public static final Parcelable.Creator<Leg> CREATOR = new LegCreator();

    /**
     * The constructor stores the Date by reference, so changing that Date object later also
     * changes this leg's equality and hash.
     */
    public final Date startTime;

    public final Date endTime;

    public final int distance;

    public final String route;

    public final int routeType;

    public final String routeId;

    public final String routeShortName;

    public final String headsign;

    public final String tripId;

    /**
     * from and to must be non-null when parcelled, because writeToParcel calls their writeToParcel
     * directly.
     */
    public final LegPoint from;

    public final LegPoint to;

    public final String legGeometryPoints;

    public Leg(Date startTime, Date endTime, int distance, String route, int routeType, String routeId, String routeShortName, String headsign, String tripId, LegPoint from, LegPoint to, String legGeometryPoints) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.distance = distance;
        this.route = route;
        this.routeType = routeType;
        this.routeId = routeId;
        this.routeShortName = routeShortName;
        this.headsign = headsign;
        this.tripId = tripId;
        this.from = from;
        this.to = to;
        this.legGeometryPoints = legGeometryPoints;
    }

    @Override
    public int compareTo(Object otherObj) {
        // Orders by routeId, then from, then to (nulls first); 0 only when all three match. from and
        // to are compared with LegPoint.compareTo. A non-Leg argument throws ClassCastException at
        // the cast.
        Leg leg = (Leg) otherObj;
        int byRoute = Objects.compare(this.routeId, leg.routeId, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        if (byRoute != 0) return byRoute;
        // LegPoint::compareTo works as a Comparator because LegPoint's compareTo accepts any
        // Object. Two legs that differ only in times, distance, route text, headsign, trip or
        // geometry still compare as 0, yet equals returns false for them.
        int byFrom = Objects.compare(this.from, leg.from, Comparator.nullsFirst(LegPoint::compareTo));
        return byFrom != 0 ? byFrom : Objects.compare(this.to, leg.to, Comparator.nullsFirst(LegPoint::compareTo));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Leg) {
                Leg leg = (Leg) other;
                if (Objects.equals(this.startTime, leg.startTime) && Objects.equals(this.endTime, leg.endTime) && this.distance == leg.distance && Objects.equals(this.route, leg.route) && this.routeType == leg.routeType && Objects.equals(this.routeId, leg.routeId) && Objects.equals(this.routeShortName, leg.routeShortName) && Objects.equals(this.headsign, leg.headsign) && Objects.equals(this.tripId, leg.tripId) && Objects.equals(this.from, leg.from) && Objects.equals(this.to, leg.to) && Objects.equals(this.legGeometryPoints, leg.legGeometryPoints)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Date startTime = this.startTime;
        int geometryHash = 0;
        // Uses a 31-multiplier chain in the same field order equals uses. Null references add 0,
        // and the ints distance and routeType enter as they are. Date.hashCode depends only on the
        // time value, so two Dates for the same instant hash alike.
        int startTimePart = (startTime != null ? startTime.hashCode() : 0) * 31;
        Date endTime = this.endTime;
        int distancePart = (((startTimePart + (endTime != null ? endTime.hashCode() : 0)) * 31) + this.distance) * 31;
        String route = this.route;
        int routeTypePart = (((distancePart + (route != null ? route.hashCode() : 0)) * 31) + this.routeType) * 31;
        String routeId = this.routeId;
        int routeIdPart = (routeTypePart + (routeId != null ? routeId.hashCode() : 0)) * 31;
        String routeShortName = this.routeShortName;
        int shortNamePart = (routeIdPart + (routeShortName != null ? routeShortName.hashCode() : 0)) * 31;
        String headsign = this.headsign;
        int headsignPart = (shortNamePart + (headsign != null ? headsign.hashCode() : 0)) * 31;
        String tripId = this.tripId;
        int tripIdPart = (headsignPart + (tripId != null ? tripId.hashCode() : 0)) * 31;
        LegPoint from = this.from;
        int fromPart = (tripIdPart + (from != null ? from.hashCode() : 0)) * 31;
        LegPoint to = this.to;
        int toPart = (fromPart + (to != null ? to.hashCode() : 0)) * 31;
        String legGeometryPoints = this.legGeometryPoints;
        if (legGeometryPoints != null) {
            geometryHash = legGeometryPoints.hashCode();
        }
        return toPart + geometryHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Leg(startTime=");
        sb.append(this.startTime);
        sb.append(", endTime=");
        sb.append(this.endTime);
        sb.append(", distance=");
        sb.append(this.distance);
        sb.append(", route=");
        sb.append(this.route);
        sb.append(", routeType=");
        sb.append(this.routeType);
        sb.append(", routeId=");
        sb.append(this.routeId);
        sb.append(", routeShortName=");
        sb.append(this.routeShortName);
        sb.append(", headsign=");
        sb.append(this.headsign);
        sb.append(", tripId=");
        sb.append(this.tripId);
        sb.append(", from=");
        sb.append(this.from);
        sb.append(", to=");
        sb.append(this.to);
        sb.append(", legGeometryPoints=");
        sb.append(this.legGeometryPoints);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeSerializable keeps the Date type, so readSerializable can return an object that
        // LegCreator casts back to Date. A null Date round-trips as null.
        parcel.writeSerializable(this.startTime);
        parcel.writeSerializable(this.endTime);
        parcel.writeInt(this.distance);
        parcel.writeString(this.route);
        parcel.writeInt(this.routeType);
        parcel.writeString(this.routeId);
        parcel.writeString(this.routeShortName);
        parcel.writeString(this.headsign);
        parcel.writeString(this.tripId);
        // Each LegPoint appends its seven fields here with no marker, so the reader finds them
        // only by position.
        this.from.writeToParcel(parcel, 0);
        this.to.writeToParcel(parcel, 0);
        parcel.writeString(this.legGeometryPoints);
    }

    public static final class LegCreator implements Creator {

        @Override
        public final Leg createFromParcel(Parcel parcel) {
            // Arguments evaluate left to right, matching the write order: two Dates, distance,
            // route, routeType, routeId, routeShortName, headsign, tripId, from, to, then the
            // geometry string. Reordering any argument here, or any write above, shifts every
            // field after it.
            return new Leg((Date) parcel.readSerializable(), (Date) parcel.readSerializable(), parcel.readInt(), parcel.readString(), parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), LegPoint.CREATOR.createFromParcel(parcel), LegPoint.CREATOR.createFromParcel(parcel), parcel.readString());
        }

        @Override
        public Leg[] newArray(int size) {
            return new Leg[size];
        }
    }

}
