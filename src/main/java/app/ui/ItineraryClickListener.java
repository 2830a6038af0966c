/*
 * Click handler fixed to one Itinerary: each click on its view passes that itinerary, set at
 * construction, to the holder's onItineraryClick.
 */
package app.ui;

import android.view.View;

import it.briderix.busuniversal.model.Itinerary;

public final class ItineraryClickListener implements View.OnClickListener
{
    public ItineraryClickListener ( ItineraryAdapter.ItineraryClickListener holder, Itinerary itinerary ) {

        this.holder = holder;
        this.itinerary = itinerary;
    }

    public final ItineraryAdapter.ItineraryClickListener holder;
    public final Itinerary itinerary;

    public void onClick ( View view )
    {
        holder.onItineraryClick(itinerary);
    }
}
