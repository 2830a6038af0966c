// Stand-in for the Places SDK's Autocomplete (the Places server is out of reach here). The picker
// is AutocompleteActivity; its result intent carries the chosen local place's id in EXTRA_PLACE_ID
// (an error result: a status message in EXTRA_STATUS_MESSAGE).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    public static final String EXTRA_PLACE_ID = "places.place_id";
    public static final String EXTRA_STATUS_MESSAGE = "places.status_message";

    private Autocomplete() {}

    /** The local place whose id the intent carries, or null. */
    public static Place getPlaceFromIntent(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLACE_ID);
        for (Place p : Places.localPlaces()) {
            if (p.getId().equals(id)) return p;
        }
        return null;
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(CommonStatusCodes.ERROR, intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static final class IntentBuilder {
        /**
         * Mode and fields are ignored here; the Places SDK uses them for the picker's layout and
         * the returned place's fields.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {}

        public Intent build(Context context) { return new Intent(context, AutocompleteActivity.class); }
    }
}
