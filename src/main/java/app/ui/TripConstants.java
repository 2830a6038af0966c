/*
 * Holds only an empty Companion singleton created at class load, with no constants or behavior.
 */
package app.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TripConstants
{
  public static final Companion Companion = new Companion(null);

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
    }
  }
}
