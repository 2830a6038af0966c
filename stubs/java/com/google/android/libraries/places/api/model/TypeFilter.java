// Stand-in for the Places SDK's TypeFilter (the Places server is out of reach here).
package com.google.android.libraries.places.api.model;

public enum TypeFilter { ADDRESS }
