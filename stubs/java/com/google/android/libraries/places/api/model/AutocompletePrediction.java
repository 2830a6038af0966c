// Stand-in for the Places SDK's AutocompletePrediction (the Places server is out of reach here).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public String getPlaceId() { return placeId; }

    /** The style (may be null) is not applied. */
    public SpannableString getPrimaryText(CharacterStyle style) { return new SpannableString(primaryText); }

    /**
     * Style ignored here too; the Places SDK applies it to the matched text.
     */
    public SpannableString getSecondaryText(CharacterStyle style) { return new SpannableString(secondaryText); }
}
