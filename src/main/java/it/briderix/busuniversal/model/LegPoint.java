/*
 * An immutable stop or place record: name, id, code, coordinates and two integer stop positions.
 * It is parcelled field by field, and LegPointCreator reads name, id, code, the two doubles and
 * the two ints in write order. Leg embeds two of these inline in its own Parcel. compareTo orders
 * by id and coordinates only, while equals and hashCode use all seven fields.
 */
package it.briderix.busuniversal.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Objects;

/**
 * A named point with coordinates and two stop counters. Leg compares its from and to points
 * through compareTo.
 */
@SuppressLint("ParcelCreator")
public final class LegPoint implements Comparable, Parcelable {

    public static final Parcelable.Creator<LegPoint> CREATOR = new LegPointCreator();

    public final String name;

    public final String id;

    public final String code;

    public final double latitude;

    public final double longitude;

    public final int stopIndex;

    public final int stopSequence;

    public LegPoint(String name, String id, String code, double latitude, double longitude, int stopIndex, int stopSequence) {
        this.name = name;
        this.id = id;
        this.code = code;
        this.latitude = latitude;
        this.longitude = longitude;
        this.stopIndex = stopIndex;
        this.stopSequence = stopSequence;
    }

    @Override
    public int compareTo(Object otherObj) {
        // Orders by id (null first), then latitude, then longitude; 0 only when all three match.
        // The coordinates use Double.compare, as equals does.
        LegPoint legPoint = (LegPoint) otherObj;
        int byId = Objects.compare(this.id, legPoint.id, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        if (byId != 0) return byId;
        // Double.compare gives a total order: NaN counts as equal to itself and greater than every
        // other value, and -0.0 sorts below 0.0.
        int byLatitude = Double.compare(this.latitude, legPoint.latitude);
        return byLatitude != 0 ? byLatitude : Double.compare(this.longitude, legPoint.longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LegPoint) {
                LegPoint legPoint = (LegPoint) other;
                // This is the negated form of an all-fields-match check, so it is true only when
                // all seven fields agree. The coordinates use Double.compare, so, unlike ==, 0.0
                // and -0.0 differ and NaN equals NaN.
                if (!(!Objects.equals(this.name, legPoint.name) || !Objects.equals(this.id, legPoint.id) || !Objects.equals(this.code, legPoint.code) || Double.compare(this.latitude, legPoint.latitude) != 0 || Double.compare(this.longitude, legPoint.longitude) != 0 || this.stopIndex != legPoint.stopIndex || this.stopSequence != legPoint.stopSequence)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String name = this.name;
        int codeHash = 0;
        int namePart = (name != null ? name.hashCode() : 0) * 31;
        String id = this.id;
        int idPart = (namePart + (id != null ? id.hashCode() : 0)) * 31;
        String code = this.code;
        if (code != null) {
            codeHash = code.hashCode();
        }
        // Each double is hashed by folding its 64-bit pattern, XOR-ing the high half with the low
        // half, which gives the same result as Double.hashCode. Using the bit pattern keeps
        // hashing consistent with the Double.compare checks in equals: 0.0 and -0.0 have different
        // bits and also compare unequal.
        long latitudeBits = Double.doubleToLongBits(this.latitude);
        long longitudeBits = Double.doubleToLongBits(this.longitude);
        // Continues the 31-multiplier chain over code, latitude, longitude, stopIndex and
        // stopSequence, in the order equals checks them.
        return ((((idPart + codeHash) * 31 + (int) (latitudeBits ^ (latitudeBits >>> 32))) * 31 + (int) (longitudeBits ^ (longitudeBits >>> 32))) * 31 + this.stopIndex) * 31 + this.stopSequence;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LegPoint(name=");
        sb.append(this.name);
        sb.append(", id=");
        sb.append(this.id);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", latitude=");
        sb.append(this.latitude);
        sb.append(", longitude=");
        sb.append(this.longitude);
        sb.append(", stopIndex=");
        sb.append(this.stopIndex);
        sb.append(", stopSequence=");
        sb.append(this.stopSequence);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.id);
        parcel.writeString(this.code);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeInt(this.stopIndex);
        parcel.writeInt(this.stopSequence);
    }

    public static final class LegPointCreator implements Creator {

        @Override
        public final LegPoint createFromParcel(Parcel parcel) {
            // Left-to-right evaluation reads three strings, two doubles and two ints, mirroring
            // writeToParcel. The Parcel position must already be at the start of this record.
            return new LegPoint(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readDouble(), parcel.readDouble(), parcel.readInt(), parcel.readInt());
        }

        @Override
        public LegPoint[] newArray(int size) {
            return new LegPoint[size];
        }
    }

}
