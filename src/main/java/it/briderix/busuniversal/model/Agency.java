/*
 * Holds four text fields of an agency and carries them between components as a Parcel or through
 * Java serialization. writeToParcel writes url, name, timezone and id in that order, and
 * AgencyCreator reads them back in the same order, so both sides must change together or values
 * land in the wrong fields. The fields are public and mutable, so equals and hashCode follow
 * whatever values they hold at the time of the call.
 */
package it.briderix.busuniversal.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

@SuppressLint("ParcelCreator")
public final class Agency implements Parcelable, Serializable {

    public static final Parcelable.Creator<Agency> CREATOR = new AgencyCreator();

    public String url;

    public String name;

    public String timezone;

    public String id;

    /**
     * Fills every field with an empty string instead of null, so a default instance prints and
     * parcels without nulls.
     */
    public Agency() {
        this("", "", "", "");
    }

    public Agency(String urlStr, String name, String timezone, String id) {
        this.url = urlStr;
        this.name = name;
        this.timezone = timezone;
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Agency) {
                Agency agency = (Agency) other;
                if (Objects.equals(this.url, agency.url) && Objects.equals(this.name, agency.name) && Objects.equals(this.timezone, agency.timezone) && Objects.equals(this.id, agency.id)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier chain over url, name, timezone and id, in the order equals compares
        // them. A null field adds 0, so two agencies that are equal under Objects.equals always
        // hash alike.
        int idHash = 0;
        String url = this.url;
        int urlPart = (url != null ? url.hashCode() : 0) * 31;
        String name = this.name;
        int namePart = (urlPart + (name != null ? name.hashCode() : 0)) * 31;
        String timezone = this.timezone;
        int timezonePart = (namePart + (timezone != null ? timezone.hashCode() : 0)) * 31;
        String id = this.id;
        if (id != null) {
            idHash = id.hashCode();
        }
        return timezonePart + idHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Agency(urlStr=");
        sb.append(this.url);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", timezone=");
        sb.append(this.timezone);
        sb.append(", id=");
        sb.append(this.id);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.url);
        parcel.writeString(this.name);
        parcel.writeString(this.timezone);
        parcel.writeString(this.id);
    }

    public static final class AgencyCreator implements Creator {

        @Override
        public final Agency createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the four readString calls fill url, name,
            // timezone and id in the order writeToParcel wrote them.
            return new Agency(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public Agency[] newArray(int size) {
            return new Agency[size];
        }
    }

}
