/*
 * Checks the model's Parcelable and Comparable contracts under Robolectric, which supplies a
 * working Parcel. An Itinerary with one Leg, and a Route with two RouteTimes, must come back equal
 * after a write and a read. LegPoint and Leg must order consistently.
 */
package it.briderix.busuniversal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    private static <T> T throughParcel(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without this the creator would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void itineraryAndRouteSurviveAParcel() {
        LegPoint from = new LegPoint("Plac Litewski", "101", "1011", 51.2481, 22.5596, 0, 1);
        LegPoint to = new LegPoint("Dworzec", "102", "1021", 51.2318, 22.5612, 4, 5);
        Leg leg = new Leg(new Date(1000L), new Date(61000L), 1800, "BUS", 3, "R1", "150", "Dworzec", "T1", from, to, "_p~iF~ps|U_ulLnnqC");
        Itinerary itinerary = new Itinerary(60, 5, 50, 5, 300, 0, new ArrayList<>(Arrays.asList(leg)));
        assertEquals(itinerary, throughParcel(itinerary, Itinerary.CREATOR));

        Route route = new Route("R1", "T1", "150", "Centrum", "3", "Dworzec",
                new ArrayList<>(Arrays.asList(new RouteTime(3, true), new RouteTime(17, false))), null);
        assertEquals(route, throughParcel(route, Route.CREATOR));
    }

    @Test
    public void legsAndPointsOrderConsistently() {
        // a and b differ only in name and in the second argument. ab and ba differ only in which
        // point is from and which is to, so each ordering check isolates those differences.
        LegPoint a = new LegPoint("A", "101", "", 51.2, 22.5, 0, 1), b = new LegPoint("B", "102", "", 51.2, 22.5, 0, 1);
        Leg ab = new Leg(new Date(0L), new Date(0L), 0, "", -1, "", "", "", "", a, b, "");
        Leg ba = new Leg(new Date(0L), new Date(0L), 0, "", -1, "", "", "", "", b, a, "");
        assertEquals(0, a.compareTo(a));
        assertEquals(0, ab.compareTo(ab));
        assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0);
        assertTrue(ab.compareTo(ba) < 0 && ba.compareTo(ab) > 0);
    }
}
