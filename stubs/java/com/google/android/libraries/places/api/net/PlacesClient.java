// Stand-in for the Places SDK's PlacesClient (the Places server is out of reach here): answers from
// a local place list. A prediction matches when the query (case and accents ignored) is part of a
// place's name or address and the place lies inside the location restriction.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PlacesClient {
    private final List<Place> places;

    public PlacesClient(List<Place> places) { this.places = places; }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = plain(request.query);
        List<AutocompletePrediction> found = new ArrayList<>();
        for (Place p : places) {
            boolean inside = request.locationRestriction == null || request.locationRestriction.bounds.contains(p.getLatLng());
            if (inside && (plain(p.getName()).contains(query) || plain(p.getAddress()).contains(query))) {
                found.add(new AutocompletePrediction(p.getId(), p.getName(), p.getAddress()));
            }
        }
        // The task is already complete when returned, while the Places SDK's completes after a
        // server round trip.
        return Tasks.forResult(new FindAutocompletePredictionsResponse(found));
    }

    /** Only the fields asked for are filled in; an unknown id fails with an ApiException. */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place p : places) {
            if (p.getId().equals(request.placeId)) {
                List<Place.Field> f = request.fields;
                return Tasks.forResult(new FetchPlaceResponse(new Place(p.getId(),
                        f.contains(Place.Field.NAME) ? p.getName() : null,
                        f.contains(Place.Field.ADDRESS) ? p.getAddress() : null,
                        f.contains(Place.Field.LAT_LNG) ? p.getLatLng() : null)));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.placeId)));
    }

    private static String plain(String s) {
        String d = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return d.replaceAll("\\p{M}", "").replace('ł', 'l');
    }
}
