/*
 * Opens a stop's times when its number or name is tapped. It passes the row's root view, the stop
 * and both text views to the holder's listener. In BusStopFragment that listener reads the views'
 * transition names for the move to the times screen.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import it.briderix.busuniversal.R;
import it.briderix.busuniversal.model.Stop;

/**
 * Click handler for one stop row. The stop is fixed when the listener is built, but the number and
 * name views are looked up from itemView at click time, so they belong to whatever row the holder
 * shows then.
 */
public final class StopTimesClickListener implements View.OnClickListener {
    public final StopsAdapter.StopViewHolder holder;
    public final Stop stop;

    public StopTimesClickListener(StopsAdapter.StopViewHolder holder, Stop stop) {
        this.holder = holder;
        this.stop = stop;
    }

    @Override
    public final void onClick(View view) {
        View itemView = holder.itemView;
        // These Kotlin null checks throw with the given message if an id is missing from the row
        // layout, instead of passing a null on.
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        TextView numberTextView = itemView.findViewById(R.id.stopsItemNumberTextView);
        Intrinsics.checkNotNullExpressionValue(numberTextView, "itemView.stopsItemNumberTextView");
        TextView nameTextView = itemView.findViewById(R.id.stopsItemNameTextView);
        Intrinsics.checkNotNullExpressionValue(nameTextView, "itemView.stopsItemNameTextView");
        holder.listener.onStopClick(holder.rootView, stop, numberTextView, nameTextView);
    }
}
