/*
 * A small value that pairs a waiting time in minutes with a realtime flag. It is parcelled as two
 * ints and also works with Java serialization. The flag is written as 1 or 0 and read back as true
 * for any nonzero int.
 */
package it.briderix.busuniversal.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@SuppressLint("ParcelCreator")
public final class RouteTime implements Parcelable, Serializable {

    public static final Parcelable.Creator<RouteTime> CREATOR = new RouteTimeCreator();

    public int waitingMinutes;

    public boolean isRealtime;

    /**
     * Defaults to zero minutes and not realtime.
     */
    public RouteTime() {
        this(0, false);
    }

    public RouteTime(int waitingMinutes, boolean isRealtime) {
        this.waitingMinutes = waitingMinutes;
        this.isRealtime = isRealtime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            return (other instanceof RouteTime) && this.waitingMinutes == ((RouteTime) other).waitingMinutes && this.isRealtime == ((RouteTime) other).isRealtime;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For example, 5 minutes realtime hashes to 5*31 + 1 = 156 and the non-realtime one to
        // 155, so equal objects always hash alike.
        return (this.waitingMinutes * 31) + (this.isRealtime ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RouteTime(waitingMinutes=");
        sb.append(this.waitingMinutes);
        sb.append(", isRealtime=");
        sb.append(this.isRealtime);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.waitingMinutes);
        parcel.writeInt(this.isRealtime ? 1 : 0);
    }

    public static final class RouteTimeCreator implements Creator {

        @Override
        public final RouteTime createFromParcel(Parcel parcel) {
            // Reads the minutes first, then the flag, matching the write order.
            return new RouteTime(parcel.readInt(), parcel.readInt() != 0);
        }

        @Override
        public RouteTime[] newArray(int size) {
            return new RouteTime[size];
        }
    }

}
