/*
 * Holds one place-search suggestion: a flag, a title, a subtitle and an id that may be null. It
 * has value equality, so equal suggestions compare and hash alike in lists and sets.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value type. Two suggestions are equal only when the flag, title, subtitle and id all match.
 */
public final class PlaceSuggestion {
    public final boolean isGooglePoweredImage;
    public final String title;
    public final String subtitle;
    public final String id;

    public PlaceSuggestion(boolean isGooglePoweredImage, String title, String subtitle, String id) {
        // Title and subtitle must be non-null; a null one throws at construction with the
        // parameter's name. The id is not checked.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        this.isGooglePoweredImage = isGooglePoweredImage;
        this.title = title;
        this.subtitle = subtitle;
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlaceSuggestion)) {
            return false;
        }
        PlaceSuggestion suggestion = (PlaceSuggestion) other;
        // Intrinsics.areEqual treats two nulls as equal, so two suggestions whose ids are both
        // null can still match.
        return this.isGooglePoweredImage == suggestion.isGooglePoweredImage && Intrinsics.areEqual(this.title, suggestion.title) && Intrinsics.areEqual(this.subtitle, suggestion.subtitle) && Intrinsics.areEqual(this.id, suggestion.id);
    }

    @Override
    public int hashCode() {
        // Chains the fields in the same order equals compares them, so equal objects hash equally.
        // For example, a true flag gives 1, which becomes 31 before the title's hash is added, and
        // that sum is multiplied by 31 again.
        int i = this.isGooglePoweredImage ? 1 : 0;
        int i2 = i * 31;
        String str = this.title;
        int hashCode = (i2 + (str != null ? str.hashCode() : 0)) * 31;
        String str2 = this.subtitle;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.id;
        return hashCode2 + (str3 != null ? str3.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "PlaceSuggestion(isGooglePoweredImage=" + this.isGooglePoweredImage + ", title=" + this.title + ", subtitle=" + this.subtitle + ", id=" + this.id + ")";
    }
}
