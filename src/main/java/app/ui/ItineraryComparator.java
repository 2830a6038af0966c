/*
 * Orders elements by ascending itinerary duration; although generic, it casts each argument to
 * Itinerary, so other types throw ClassCastException.
 */
package app.ui;

import it.briderix.busuniversal.model.Itinerary;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ItineraryComparator<T> implements Comparator<T> {
  @Override
  public final int compare(T a, T b) {
    return ComparisonsKt.compareValues(((Itinerary) a).duration, ((Itinerary) b).duration);
  }
}
