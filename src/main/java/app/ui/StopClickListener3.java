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
public final class StopClickListener3 implements View.OnClickListener {
    public final StopsAdapter.StopViewHolder holder;
    public final Stop stop;

    public StopClickListener3(StopsAdapter.StopViewHolder holder, Stop stop) {
        this.holder = holder;
        this.stop = stop;
    }

    @Override
    public final void onClick(View view) {
        StopsAdapter.StopViewHolder stopViewHolder = this.holder;
        StopsAdapter.StopActionListener listener = stopViewHolder.listener;
        View rootView = stopViewHolder.rootView;
        Stop stop2 = this.stop;
        View itemView = stopViewHolder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        TextView numberTextView = (TextView) itemView.findViewById(R.id.stopsItemNumberTextView);
        Intrinsics.checkNotNullExpressionValue(numberTextView, "itemView.stopsItemNumberTextView");
        View itemView2 = this.holder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView2, "itemView");
        TextView nameTextView = (TextView) itemView2.findViewById(R.id.stopsItemNameTextView);
        Intrinsics.checkNotNullExpressionValue(nameTextView, "itemView.stopsItemNameTextView");
        listener.onStopClick(rootView, stop2, numberTextView, nameTextView);
    }
}
