/*
 * RecyclerView adapter that shows each trip-planner itinerary as a row: total minutes and walking
 * distance, the departure time of the first transit leg, and a strip of leg icons joined by
 * arrows. onCreateViewHolder inflates the row layout and onBindViewHolder fills it from
 * visibleItems, which at construction is the same list object as items. Tapping a row passes its
 * itinerary to the ItineraryClickListener captured when the row was bound.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Extensions;
import it.briderix.busuniversal.model.Itinerary;
import it.briderix.busuniversal.model.Leg;
import it.turutu.buslublin.R;
import kotlin.collections.CollectionsKt;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.List;
import java.util.Objects;

public final class ItineraryAdapter
  extends RecyclerView.Adapter
{
  
  public final List<Itinerary> items;
  
  /**
   * Starts as the very same list as items, so changes to one show in the other; binding and the
   * item count both read this one.
   */
  public final List<Itinerary> visibleItems;
  
  /**
   * Read once per bind, so replacing it affects only rows bound afterwards.
   */
  public ItineraryClickListener listener;
  
  public ItineraryAdapter(List<Itinerary> items, ItineraryClickListener listener) {
    this.items = items;
    this.visibleItems = items;
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = Extensions.inflate(parent, R.layout.trip_planner_itineraries_item, false);
    return new ItineraryViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItineraryViewHolder h = (ItineraryViewHolder) holder;
    Itinerary item = visibleItems.get(position);
    ItineraryClickListener clickListener = listener;
    String time = null;

    // Start time of the first leg that is not a walk
    for (Leg leg : item.legs) {
      // A routeType of -1 marks a walking leg; if every leg is a walk, time stays null.
      if (leg.routeType != -1) {
        // startTime goes through Joda's DateTime constructor and prints as 24-hour HH:mm, for
        // example 14:05.
        time = DateTimeFormat.forPattern("HH:mm").print(new DateTime(leg.startTime));
        break;
      }
    }

    View itemView = h.itemView;
    Context context = itemView.getContext();
    // Walking distance is shown in kilometres above 1000 and in whole metres otherwise.
    float foot = item.walkDistance;

    TextView routeTimeView = (TextView) itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItinerariesRouteTimeTextView);
    // Example: duration 1500 and walk 1500 give "25 min • 1.5 km" plus the by-foot text, with the
    // default locale's decimal separator; walk 800 gives "800 m". Duration is divided by 60 and
    // truncated, so 119 shows as 1 min.
    if (foot > 1000) {
      routeTimeView.setText(new StringBuilder()
              .append((int) (item.duration / 60.0)).append(" min \u2022 ")
              .append(String.format("%.1f", foot / 1000.0F)).append(" km ")
              .append(context.getString(R.string.by_foot)).toString());
    } else {
      routeTimeView.setText(new StringBuilder()
              .append((int) (item.duration / 60.0)).append(" min \u2022 ")
              .append((int) foot).append(" m ")
              .append(context.getString(R.string.by_foot)).toString());
    }

    TextView startTimeView = (TextView) itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItinerariesRouteStartTimeTextView);
    // Clearing the text in the else branch matters because a recycled row may still show another
    // itinerary's start time.
    if (time != null) {
      // set up time
      startTimeView.setText(new StringBuilder()
              .append(context.getString(R.string.starts_at)).append(' ').append(time).toString());
    } else {
      startTimeView.setText("");
    }

    // A recycled view still holds the leg icons of another row.
    ((LinearLayout) itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItinerariesLinearLayout)).removeAllViews();
    for (Leg leg : item.legs) {
      // Walking legs get a walk icon; other legs get their short route name in bold 32sp blue text
      // with a route-type icon to its right.
      if (leg.routeType == -1) {
        ImageView walkIV = new ImageView(context);
        walkIV.setImageResource(R.drawable.ic_walk_icon);
        ((LinearLayout) itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItinerariesLinearLayout)).addView(walkIV);
      } else {
        TextView routeTV = new TextView(context);
        routeTV.setTextSize(32.0F);
        routeTV.setTextColor(itemView.getResources().getColor(R.color.blueColor));
        routeTV.setTypeface(Typeface.DEFAULT_BOLD);
        routeTV.setText(leg.routeShortName);
        routeTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, Extensions.routeTypeIcon(String.valueOf(leg.routeType)), 0);
        routeTV.setCompoundDrawablePadding(Extensions.dpToPx(6.0F, context));
        ((LinearLayout) itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItinerariesLinearLayout)).addView(routeTV);
      }

      // Add an arrow between legs
      if (!Objects.equals(leg, CollectionsKt.last(item.legs))) {
        // An arrow with 8dp margins on all sides follows each leg that is not equal to the last
        // leg of the list.
        ImageView arrowIV = new ImageView(context);
        arrowIV.setImageResource(R.drawable.ic_arrow_icon);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Extensions.dpToPx(8.0F, context), Extensions.dpToPx(8.0F, context),
                Extensions.dpToPx(8.0F, context), Extensions.dpToPx(8.0F, context));
        arrowIV.setLayoutParams(lp);
        ((LinearLayout) itemView.findViewById(it.briderix.busuniversal.R.id.tripPlannerItinerariesLinearLayout)).addView(arrowIV);
      }
    }

    // The lambda captures this bind's listener and item, so a recycled view gets a fresh click
    // target on every bind.
    h.itemView.setOnClickListener(v -> clickListener.onItineraryClick(item));
  }
  
  @Override
  public int getItemCount() {
    return this.visibleItems.size();
  }
  
  /**
   * Plain holder; each bind looks its views up again through findViewById.
   */
  public static final class ItineraryViewHolder
  extends RecyclerView.ViewHolder
  {
    public ItineraryViewHolder(View item) {
      super(item);
    }
  }
  
  /**
   * Implemented by the screen to react to a tapped itinerary.
   */
  public interface ItineraryClickListener {
    public void onItineraryClick(Itinerary item);
  }
}
