/*
 * An immutable summary of one trip plan: six integer measures plus the ordered list of legs that
 * make it up. It is passed between Android components as a Parcel. writeToParcel writes the six
 * ints, then the leg count, then each Leg inline, and ItineraryCreator reads the same sequence
 * back, handing each leg to Leg.CREATOR. Equality and hashing cover all seven fields, and legs are
 * compared as a list, so the order of the legs matters.
 */
package it.briderix.busuniversal.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

@SuppressLint("ParcelCreator")
public final class Itinerary implements Parcelable {

    public static final Parcelable.Creator<Itinerary> CREATOR = new ItineraryCreator();

    public final int duration;

    public final int walkTime;

    public final int transitTime;

    public final int waitingTime;

    public final int walkDistance;

    public final int transfers;

    /**
     * Only the reference is final; the list itself can still change, and that changes what equals
     * and hashCode return. It must be non-null when parcelled.
     */
    public final ArrayList<Leg> legs;

    public Itinerary(int duration, int walkTime, int transitTime, int waitingTime, int walkDistance, int transfers, ArrayList<Leg> legs) {
        this.duration = duration;
        this.walkTime = walkTime;
        this.transitTime = transitTime;
        this.waitingTime = waitingTime;
        this.walkDistance = walkDistance;
        this.transfers = transfers;
        this.legs = legs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Itinerary) {
                Itinerary itinerary = (Itinerary) other;
                if (this.duration == itinerary.duration && this.walkTime == itinerary.walkTime && this.transitTime == itinerary.transitTime && this.waitingTime == itinerary.waitingTime && this.walkDistance == itinerary.walkDistance && this.transfers == itinerary.transfers && Objects.equals(this.legs, itinerary.legs)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the six ints with the 31-multiplier chain. For example, all six zero gives 0, and
        // duration 1 with the rest zero gives 31^6 = 887503681 before the legs hash is added.
        // Larger values simply wrap on overflow.
        int fieldsPart = ((((((((((this.duration * 31) + this.walkTime) * 31) + this.transitTime) * 31) + this.waitingTime) * 31) + this.walkDistance) * 31) + this.transfers) * 31;
        ArrayList<Leg> legs = this.legs;
        return fieldsPart + (legs != null ? legs.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Itinerary(duration=");
        sb.append(this.duration);
        sb.append(", walkTime=");
        sb.append(this.walkTime);
        sb.append(", transitTime=");
        sb.append(this.transitTime);
        sb.append(", waitingTime=");
        sb.append(this.waitingTime);
        sb.append(", walkDistance=");
        sb.append(this.walkDistance);
        sb.append(", transfers=");
        sb.append(this.transfers);
        sb.append(", legs=");
        sb.append(this.legs);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.duration);
        parcel.writeInt(this.walkTime);
        parcel.writeInt(this.transitTime);
        parcel.writeInt(this.waitingTime);
        parcel.writeInt(this.walkDistance);
        parcel.writeInt(this.transfers);
        ArrayList<Leg> legs = this.legs;
        // The count goes first so the reader knows how many Leg records follow; each Leg then
        // writes itself with flags 0.
        parcel.writeInt(legs.size());
        for (Leg leg : legs) {
            leg.writeToParcel(parcel, 0);
        }
    }

    public static final class ItineraryCreator implements Creator {

        @Override
        public final Itinerary createFromParcel(Parcel parcel) {
            int duration = parcel.readInt();
            int walkTime = parcel.readInt();
            int transitTime = parcel.readInt();
            int waitingTime = parcel.readInt();
            int walkDistance = parcel.readInt();
            int transfers = parcel.readInt();
            int legCount = parcel.readInt();
            // Counts down from the written size and reads one Leg per step; a count of 0 leaves
            // the list empty. The reads must mirror writeToParcel exactly.
            ArrayList<Leg> legs = new ArrayList<>(legCount);
            while (legCount != 0) {
                legs.add(Leg.CREATOR.createFromParcel(parcel));
                legCount--;
            }
            return new Itinerary(duration, walkTime, transitTime, waitingTime, walkDistance, transfers, legs);
        }

        @Override
        public Itinerary[] newArray(int size) {
            return new Itinerary[size];
        }
    }

}
