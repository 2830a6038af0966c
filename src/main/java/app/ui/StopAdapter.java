/*
 * RecyclerView adapter that draws a trip's stops as a vertical timeline: number, name and routes
 * text, connecting lines above and below a circle, and a filled circle at the selected position.
 * Each holder records the list size at creation so binding can tell which row is last. Tapping a
 * row passes its Stop to the StopClickListener captured when the row was bound.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Extensions;
import it.briderix.busuniversal.model.Stop;
import it.turutu.buslublin.R;

import java.util.List;

public final class StopAdapter
  extends RecyclerView.Adapter
{
  public final List<Stop> items;
  /**
   * -1 means nothing is selected, because no row position equals it.
   */
  public int selectedPosition = -1;
  /**
   * Same list object as items; binding and the count both read this one.
   */
  public final List<Stop> stops;
  public StopClickListener listener;
  
  public StopAdapter(List<Stop> items, StopClickListener listener) {
    this.items = items;
    this.stops = items;
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = Extensions.inflate(parent, R.layout.trip_item, false);

    // The count is fixed into the holder when it is created, so a holder made before the list
    // grows or shrinks keeps the old value.
    return new StopViewHolder(v, this.stops.size());
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    StopViewHolder h = (StopViewHolder) holder;
    Stop item = this.stops.get(position);
    int selected = this.selectedPosition;
    StopClickListener clickListener = listener;
    View itemView = h.itemView;

    TextView numberView = (TextView) itemView.findViewById(it.briderix.busuniversal.R.id.tripItemStopNumberTextView);
    numberView.setText(item.number);
    TextView nameView = (TextView) itemView.findViewById(it.briderix.busuniversal.R.id.tripItemStopNameTextView);
    nameView.setText(item.name);
    TextView routesView = (TextView) itemView.findViewById(it.briderix.busuniversal.R.id.tripItemRutesTextView);
    routesView.setText(item.routes);

    ImageView upperView = (ImageView) itemView.findViewById(it.briderix.busuniversal.R.id.tripItemUpperImageView);
    // Both lines are reset to visible first because a recycled row may have had them hidden.
    upperView.setVisibility(View.VISIBLE);
    ImageView bottomView = (ImageView) itemView.findViewById(it.briderix.busuniversal.R.id.tripItemBottomImageView);
    bottomView.setVisibility(View.VISIBLE);

    // No connecting line above the first stop or below the last one
    if (position == 0) {
      // With a single stop, position 0 is also the last, so both lines are hidden.
      upperView.setVisibility(View.INVISIBLE);
    }
    // Uses the holder's stored count; with 5 stops, position 4 hides its lower line.
    if (position == h.stopCount - 1) {
      bottomView.setVisibility(View.INVISIBLE);
    }

    ImageView circleView = (ImageView) itemView.findViewById(it.briderix.busuniversal.R.id.tripItemCircleImageView);
    // selectedPosition is read at bind time, so a new selection only shows on rows that are
    // rebound.
    if (position == selected) {
      circleView.setImageResource(R.drawable.ic_circle_full);
    } else {
      circleView.setImageResource(R.drawable.ic_circle_empty);
    }

    itemView.setOnClickListener(v -> clickListener.onStopClick(item));
  }

  @Override
  public int getItemCount() {
    return this.stops.size();
  }

  public static final class StopViewHolder
  extends RecyclerView.ViewHolder
  {
    public int stopCount;
    
    public StopViewHolder(View v, int stopCount) {
      super(v);
      this.stopCount = stopCount;
    }
  }

  public interface StopClickListener {
    public void onStopClick(Stop item);
  }
}
