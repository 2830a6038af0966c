/*
 * Immutable value for one search suggestion, with flags for isStop and isGooglePoweredImage, a
 * title, a subtitle and an optional id, compared and hashed by all five fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class Suggestion {
    public final boolean isStop;
    public final boolean isGooglePoweredImage;
    public final String title;
    public final String subtitle;
    public final String id;

    /**
     * title and subtitle are checked and throw on null; id is not checked and may be null.
     */
    public Suggestion(boolean isStop, boolean isGooglePoweredImage, String title, String subtitle, String id) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        this.isStop = isStop;
        this.isGooglePoweredImage = isGooglePoweredImage;
        this.title = title;
        this.subtitle = subtitle;
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof Suggestion) {
            var os = (Suggestion) obj;

            // Two suggestions are equal only when all five fields match; a null id equals only
            // another null id.
            return isStop == os.isStop
                    && isGooglePoweredImage == os.isGooglePoweredImage
                    && Intrinsics.areEqual(title, os.title)
                    && Intrinsics.areEqual(subtitle, os.subtitle)
                    && Intrinsics.areEqual(id, os.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31, booleans as 1 or 0 and null as 0: for true, false,
        // "a", "b", null it gives ((31*31+97)*31+98)*31 = 1019776.
        return ((((((((isStop ? 1 : 0) * 31) + (isGooglePoweredImage ? 1 : 0)) * 31) + (title != null ? title.hashCode() : 0)) * 31) + (subtitle != null ? subtitle.hashCode() : 0)) * 31) + (id != null ? id.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Suggestion(" +
                "isStop=" + isStop + ", " +
                "isGooglePoweredImage=" + isGooglePoweredImage + ", " +
                "title=" + title + ", " +
                "subtitle=" + subtitle + ", " +
                "id=" + id + ')';
    }
}
