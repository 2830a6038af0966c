/*
 * Carries one stop between screens, either as a Parcelable or by Java serialization. routeList
 * travels alongside the scalar fields.
 */
package it.briderix.busuniversal.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A stop as GtfsDatabase.queryStops reads it. distance is in whole metres, -1 when no reference
 * location was given; routes is the stops table's routes column, routeList the routes with their
 * times that the times screen loads.
 */
@SuppressLint("ParcelCreator")
public final class Stop implements Parcelable, Serializable {

    /**
     * Android finds the Parcelable factory through the static field named CREATOR.
     */
    public static final Parcelable.Creator<Stop> CREATOR = new StopCreator();

    public String id;

    public String number;

    public String name;

    public String desc;

    public String busStopId;

    public int distance;

    public double latitude;

    public double longitude;

    public String routes;

    public ArrayList<Route> routeList;

    /**
     * routeList is not a parameter and stays null until set, as createFromParcel does after
     * building the stop.
     */
    public Stop(String id, String number, String name, String desc, String busStopId, int distance, double latitude, double longitude, String routes) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.desc = desc;
        this.busStopId = busStopId;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
        this.routes = routes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format. createFromParcel must read the same types in the same
     * order, or values shift into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.number);
        parcel.writeString(this.name);
        parcel.writeString(this.desc);
        parcel.writeString(this.busStopId);
        parcel.writeInt(this.distance);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeString(this.routes);
        // A null routeList is written as a null-list marker and read back as null, so an unloaded
        // list stays unloaded.
        parcel.writeTypedList(this.routeList);
    }

    public static final class StopCreator implements Creator<Stop> {

        @Override
        public Stop createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the reads follow the write order: five
            // strings, the int, two doubles, then routes.
            Stop stop = new Stop(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readDouble(), parcel.readDouble(), parcel.readString());
            stop.routeList = parcel.createTypedArrayList(Route.CREATOR);
            return stop;
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    }
}
