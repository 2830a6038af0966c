// Stand-in for the Places SDK's FindAutocompletePredictionsRequest (the Places server is out of reach here).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {
    final String query;
    final RectangularBounds locationRestriction;

    private FindAutocompletePredictionsRequest(Builder b) {
        query = b.query;
        locationRestriction = b.locationRestriction;
    }

    public static Builder builder() { return new Builder(); }

    /** Country, type filter and token are taken and not used by the local list. */
    public static final class Builder {
        private String query = "";
        private RectangularBounds locationRestriction;

        public Builder setQuery(String query) { this.query = query; return this; }

        public Builder setLocationRestriction(RectangularBounds bounds) { locationRestriction = bounds; return this; }

        public Builder setCountry(String country) { return this; }

        public Builder setTypeFilter(TypeFilter filter) { return this; }

        public Builder setSessionToken(AutocompleteSessionToken token) { return this; }

        public FindAutocompletePredictionsRequest build() { return new FindAutocompletePredictionsRequest(this); }
    }
}
