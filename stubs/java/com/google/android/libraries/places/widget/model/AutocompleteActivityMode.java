// Stand-in for the Places SDK's AutocompleteActivityMode (the Places server is out of reach here).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
