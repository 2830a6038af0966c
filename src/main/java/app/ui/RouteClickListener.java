package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.briderix.busuniversal.R;
import it.briderix.busuniversal.model.Route;

/**
 * Forwards a row click to the holder's listener. It passes the route, its name TextView and the
 * bus icon ImageView.
 */
public final class RouteClickListener
		implements View.OnClickListener
{
  public final StopRoutesAdapter.StopRouteViewHolder holder;
  public final Route route;
  
  @Override
  public void onClick(View clicked) {
			StopRoutesAdapter.StopRouteViewHolder viewHolder = this.holder;
			// The listener is read from the holder on each click, not captured at construction.
			StopRoutesAdapter.OnStopRouteClickListener listener = viewHolder.listener;
			Route clickRoute = this.route;
			View itemView = viewHolder.itemView;
			TextView view = (TextView) itemView.findViewById(R.id.stop_route_tv);
			View itemView2 = this.holder.itemView;
			ImageView view2 = (ImageView) itemView2.findViewById(R.id.bus_icon_iv);
			listener.onStopClick(clickRoute, view, view2);
	}
  
  public RouteClickListener(StopRoutesAdapter.StopRouteViewHolder viewHolder, Route route) {
    this.holder = viewHolder;
    this.route = route;
  }
}
