// Stand-in for the Places SDK's FetchPlaceRequest (the Places server is out of reach here).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

/**
 * Keeps the place id and field list just as builder received them, with no checks; the builder
 * offers no other settings.
 */
public final class FetchPlaceRequest {
    final String placeId;
    final List<Place.Field> fields;

    private FetchPlaceRequest(String placeId, List<Place.Field> fields) {
        this.placeId = placeId;
        this.fields = fields;
    }

    public static Builder builder(String placeId, List<Place.Field> fields) { return new Builder(placeId, fields); }

    public static final class Builder {
        private final String placeId;
        private final List<Place.Field> fields;

        private Builder(String placeId, List<Place.Field> fields) {
            this.placeId = placeId;
            this.fields = fields;
        }

        public FetchPlaceRequest build() { return new FetchPlaceRequest(placeId, fields); }
    }
}
