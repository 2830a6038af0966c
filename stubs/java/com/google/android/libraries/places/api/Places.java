// Stand-in for the Places SDK's Places (the Places server is out of reach here). The client it
// makes answers from the small list of Lublin places below (test hook: localPlaces()).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Arrays;
import java.util.List;

public final class Places {
    private static final List<Place> LOCAL = Arrays.asList(
            new Place("lublin-castle", "Zamek Lubelski", "Zamkowa 9, Lublin", new LatLng(51.2505, 22.5724)),
            new Place("lublin-krakow-gate", "Brama Krakowska", "Plac Władysława Łokietka 3, Lublin", new LatLng(51.2478, 22.5682)),
            new Place("lublin-cathedral", "Archikatedra Lubelska", "Królewska 10, Lublin", new LatLng(51.2467, 22.5684)),
            new Place("lublin-litewski", "Plac Litewski", "Krakowskie Przedmieście, Lublin", new LatLng(51.2484, 22.5605)),
            new Place("lublin-saski", "Ogród Saski", "Aleje Racławickie, Lublin", new LatLng(51.2517, 22.5541)),
            new Place("lublin-csk", "Centrum Spotkania Kultur", "Plac Teatralny 1, Lublin", new LatLng(51.2474, 22.5537)),
            new Place("lublin-umcs", "Uniwersytet Marii Curie-Skłodowskiej", "Plac Marii Curie-Skłodowskiej 5, Lublin", new LatLng(51.2456, 22.5415)),
            new Place("lublin-station", "Lublin Dworzec Główny", "Plac Dworcowy 1, Lublin", new LatLng(51.2321, 22.5676)));
    private static boolean initialized;

    private Places() {}

    /**
     * Only marks initialization; the key is never used, whereas the Places SDK sends it with its
     * requests.
     */
    public static void initialize(Context context, String apiKey) { initialized = true; }

    /** Fails unless initialize ran first. */
    public static PlacesClient createClient(Context context) {
        if (!initialized) throw new IllegalStateException("Places must be initialized first.");
        return new PlacesClient(LOCAL);
    }

    public static List<Place> localPlaces() { return LOCAL; }
}
