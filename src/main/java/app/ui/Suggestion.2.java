package app.ui;

import f.x.c.j;

/**
 * Value type. Two suggestions are equal only when the flag, title, subtitle and id all match.
 */
public final class Suggestion {
    public final boolean isGooglePoweredImage;
    public final String title;
    public final String subtitle;
    public final String id;

    public Suggestion(boolean isGooglePoweredImage, String title, String subtitle, String id) {
        j.e(title, "title");
        j.e(subtitle, "subtitle");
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
        if (!(other instanceof Suggestion)) {
            return false;
        }
        Suggestion suggestion = (Suggestion) other;
        return this.isGooglePoweredImage == suggestion.isGooglePoweredImage && j.a(this.title, suggestion.title) && j.a(this.subtitle, suggestion.subtitle) && j.a(this.id, suggestion.id);
    }

    @Override
    public int hashCode() {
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
        return "Suggestion(isGooglePoweredImage=" + this.isGooglePoweredImage + ", title=" + this.title + ", subtitle=" + this.subtitle + ", id=" + this.id + ")";
    }
}
