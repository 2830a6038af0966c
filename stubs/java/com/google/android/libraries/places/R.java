// Stand-in for the Places SDK's resource class: its attribution drawable is the app's placeholder.
package com.google.android.libraries.places;

public final class R {
    public static final class drawable {
        public static final int places_powered_by_google_light = it.turutu.buslublin.R.drawable.places_powered_by_google_light;
    }
}
