/*
 * Renders a planned trip as a vertical list: a departure address row, one row per leg component,
 * then an arrival address row. The constructor stores the legs and two maps keyed by component
 * index, which is the row position minus one. One map gives the position of the leg in the leg
 * list; the other says whether the row is the START, MIDDLE or END of a ride. onBindViewHolder
 * picks the row kind from the position, then sets the name and description texts and the icon, and
 * shows or hides the upper and lower connector lines.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.briderix.busuniversal.model.Leg;
import it.turutu.buslublin.R;

import java.util.ArrayList;
import java.util.Map;

public final class TripItineraryAdapter extends RecyclerView.Adapter
{
    /**
     * legCount is the number of component rows and need not equal items.size(), since several
     * component indexes in tripDict may map to the same leg index.
     */
    public TripItineraryAdapter ( Context context, ArrayList < Leg > items, int legCount, Map < Integer, Integer > tripDict, Map < Integer, ? extends LegPosition > tripComponentDict, String fromAddress, String toAddress)
    {

        this.context = context;
        legs = items;
        this.legCount = legCount;
        legIndexes = tripDict;
        // The cast only changes the map's static type; entries are only read here, through get.
        this.components = (Map < Integer, LegPosition >) tripComponentDict;
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;

        // This second set of fields refers to the same objects and values as the first, and
        // binding reads from both sets.
        legList = legs;
        viewContext = context;
        itemLegCount = legCount;
        legIndexMap = legIndexes;
        componentMap = this.components;

        fromLabel = this.fromAddress;
        toLabel = this.toAddress;

    }

    public final Map < Integer, LegPosition > components;
    public final Context context;

    public final ArrayList<Leg> legs;
    public final int legCount;
    public final String fromAddress;
    public final String toAddress;

    public final ArrayList<Leg> legList;
    public final Map<Integer, LegPosition> componentMap;
    public final Map<Integer, Integer> legIndexMap;
    public final Context viewContext;
    public final int itemLegCount;

    public final String fromLabel;
    public final String toLabel;
    public final Map<Integer, Integer> legIndexes;

    // one row for the departure address, one per leg component, one for the arrival address
    public int getItemCount ()
    {
        // For example, legCount 4 gives 6 rows: position 0 is the departure, 1 to 4 are the
        // components, and 5 is the arrival. legCount 0 leaves only the two address rows.
        return itemLegCount + 2;
    }

    public void onBindViewHolder ( RecyclerView.ViewHolder holder, int position )
    {
        ItineraryHolder itineraryHolder = (ItineraryHolder) holder;

        Leg leg = null;
        LegPosition component = null;

        // Only component rows look up a leg. The address rows at 0 and itemLegCount + 1 leave leg
        // and component null and never read them.
        if (position >= 1 && position <= itemLegCount )
        {
            Map<Integer, Integer> localDict = legIndexes;

            int legIndex = position - 1;

            // Row position 3 uses key 2 in both maps. A missing key in either map ends binding
            // with a NullPointerException instead of drawing a blank row.
            Integer indexInLegs = localDict.get ( legIndex);

            if (indexInLegs == null)
            {
                throw new NullPointerException();
            }
            int indexInLegsInt = indexInLegs;

            leg = legList.get(indexInLegsInt);
            // Walking legs (routeType -1) have no START, MIDDLE or END, so the component map is
            // only consulted for ride legs.
            if ( leg.routeType != -1 )
            {
                Map < Integer, LegPosition > localDict2 = components;

                LegPosition tripPosition = localDict2.get ( legIndex);

                if (tripPosition == null)
                {
                    throw new NullPointerException();
                }

                component = tripPosition;
            }
        }

        // Both address rows show the departure or arrival label as the name, an empty description,
        // no connector lines and the full circle icon.
        if (position == 0) {
                ((TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryNameTextView)).setText(fromLabel);
                ((TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryDescriptionTextView)).setText("");
                // INVISIBLE, so the line keeps its space.
                itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.INVISIBLE);
                itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.INVISIBLE);
                ((ImageView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryIconImageView)).setImageResource(R.drawable.ic_trip_circle_full);
        } else
            if (position == (itemLegCount + 1)) {
                ((TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryNameTextView)).setText(toLabel);
                ((TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryDescriptionTextView)).setText("");
                itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.INVISIBLE);
                itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.INVISIBLE);
                ((ImageView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryIconImageView)).setImageResource(R.drawable.ic_trip_circle_full);
            } else {
                // These are the default lines for component rows: the first row has no upper line,
                // the last row (position itemLegCount) has no lower line, and the others show only
                // the lower one. When itemLegCount is 1, the single component row takes the first
                // branch.
                if (position == 1) {
                    itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.INVISIBLE);
                    itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.VISIBLE);
                } else if (position == (itemLegCount)) {
                    itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.VISIBLE);
                    itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.INVISIBLE);
                } else {
                    itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.INVISIBLE);
                    itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.VISIBLE);
                }
                // A walking row shows the distance as its name and the time as its description,
                // uses the walk icon and hides both lines.
                if (leg.routeType == -1) {
                    String walk_text = viewContext.getResources().getString(R.string.walk_for);
                    double walk_distance = leg.distance;
                    // Distances above 1000 are shown in km with one decimal, so 1530 gives "1.5
                    // km". Distances of 1000 or less are shown in whole metres, truncated by the
                    // int cast, so 999.7 gives "999 m". String.format is called without a locale,
                    // so the decimal separator follows the default locale.
                    if (walk_distance > 1000)
                    {
                        double distance_in_km = walk_distance / 1000;
                        final TextView nameTextView = (TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryNameTextView);
                        nameTextView.setText(String.format("%s %.1f km", walk_text, distance_in_km));
                    } else {
                        final TextView nameTextView = (TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryNameTextView);
                        nameTextView.setText(String.format("%s %d m", walk_text, (int) walk_distance));
                    }
                    ((ImageView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryIconImageView)).setImageResource(R.drawable.ic_walk_icon);
                    itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.INVISIBLE);
                    itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.INVISIBLE);
                    // The millisecond gap between end and start is divided by 60000 with integer
                    // division, so it rounds down: 150000 ms shows "2 min", and a walk under a
                    // minute shows "0 min".
                    long walk_duration = (leg.endTime.getTime() - leg.startTime.getTime()) / (60 * 1000);
                    String about_text = viewContext.getResources().getString(R.string.about);
                    final TextView descriptionTextView = (TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryDescriptionTextView);
                    descriptionTextView.setText(String.format("%s %d min", about_text, walk_duration));
                } else {
                // START names the leg's from stop as its id then its name, with the toward text
                // and the headsign. END names the to stop with the get-off text. Both use the
                // empty circle. MIDDLE describes the ride itself, with the full circle.
                switch (component) {
                    case START:
                        itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.INVISIBLE);
                        itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.VISIBLE);
                        ((TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryNameTextView)).setText(new StringBuilder().append(leg.from.id).append(" ").append(leg.from.name).toString());
                        String toward_text = viewContext.getResources().getString(R.string.toward);
                        ((TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryDescriptionTextView)).setText(toward_text + " " + leg.headsign );
                        ((ImageView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryIconImageView)).setImageResource(R.drawable.ic_trip_circle_empty);
                        break;
                    case END:
                        itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.VISIBLE);
                        itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.INVISIBLE);
                        ((TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryNameTextView)).setText(new StringBuilder().append(leg.to.id).append(" ").append(leg.to.name).toString());
                        final TextView descriptionTextView = (TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryDescriptionTextView);
                        String get_off_text = viewContext.getResources().getString(R.string.get_off);
                        descriptionTextView.setText(get_off_text);
                        ((ImageView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryIconImageView)).setImageResource(R.drawable.ic_trip_circle_empty);
                        break;
                    case MIDDLE:
                        itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryUpperLineImageView).setVisibility(View.VISIBLE);
                        itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryLowerLineImageView).setVisibility(View.VISIBLE);
                        // The count is the difference of the two stop sequence numbers; for
                        // example, sequence 3 to sequence 8 gives 5.
                        final int stops_count = leg.to.stopSequence - leg.from.stopSequence;
                        String route_text = viewContext.getResources().getString(R.string.route);
                        String for_text = viewContext.getResources().getString(R.string.for_);
                        String bus_stops_text = viewContext.getResources().getString(R.string.bus_stops);
                        final TextView nameTextView = (TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryNameTextView);
                        // localized name of the leg's vehicle type
                        String route_type_text;
                        // Codes 0 to 7 follow the GTFS route_type numbering. Code 3 and any code
                        // not listed fall to the default and show as bus.
                        switch (leg.routeType) {
                            case -1:
                                route_type_text = viewContext.getResources().getString(R.string.walk);
                                break;
                            case 0:
                                route_type_text = viewContext.getResources().getString(R.string.tram);
                                break;
                            case 1:
                                route_type_text = viewContext.getResources().getString(R.string.metro);
                                break;
                            case 2:
                                route_type_text = viewContext.getResources().getString(R.string.train);
                                break;
                            case 4:
                                route_type_text = viewContext.getResources().getString(R.string.ferry);
                                break;
                            case 5:
                                route_type_text = viewContext.getResources().getString(R.string.cable_car);
                                break;
                            case 6:
                                route_type_text = viewContext.getResources().getString(R.string.suspended_cablecar);
                                break;
                            case 7:
                                route_type_text = viewContext.getResources().getString(R.string.funicular);
                                break;
                            default:
                                route_type_text = viewContext.getResources().getString(R.string.bus);
                                break;
                        }
                        // The name joins the route label, the leg's short name and the vehicle
                        // type with single spaces. The description joins the for text, the stop
                        // count and the stops label the same way.
                        nameTextView.setText(new StringBuilder().append(route_text).append(" ").append(leg.routeShortName).append(" ").append(route_type_text).toString());
                        ((TextView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryDescriptionTextView)).setText(for_text + " " + stops_count + " " + bus_stops_text);
                        ((ImageView) itineraryHolder.itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItineraryIconImageView)).setImageResource(R.drawable.ic_trip_circle_full);
                        break;
                }
            }
        }

    }

    /**
     * Every row kind uses the same layout and viewType is ignored, so binding must reset each view
     * it uses. Every branch above sets the texts, the icon and both lines.
     */
    public RecyclerView.ViewHolder onCreateViewHolder ( ViewGroup parent, int viewType )
    {
        final View view = app.util.Extensions.inflate ( parent, R.layout.trip_planner_itinerary_item, false );
        return new ItineraryHolder ( view );
    }


    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter. It adds nothing
     * to ViewHolder, and the views are found with findViewById on each bind.
     */
    public final class ItineraryHolder extends RecyclerView.ViewHolder
    {
        public ItineraryHolder ( View view )
        {
            super ( view );
        }
    }
}
