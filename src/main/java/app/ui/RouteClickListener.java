/*
 * Click handler for a stop-route row that forwards the route, together with the row's route text
 * view and bus icon view, to the holder's listener.
 */
package app.ui;

import android.view.View;

import it.briderix.busuniversal.R;
import it.briderix.busuniversal.model.Route;

public final class RouteClickListener
		implements View.OnClickListener
{
  public final StopRoutesAdapter.StopRouteViewHolder holder;
  public final Route route;
  
  @Override
  public void onClick(View clicked) {
			// The views are looked up at click time from the holder's current itemView.
			holder.listener.onStopClick(route, holder.itemView.findViewById(R.id.stop_route_tv), holder.itemView.findViewById(R.id.bus_icon_iv));
	}
  
  public RouteClickListener(StopRoutesAdapter.StopRouteViewHolder viewHolder, Route route) {
    this.holder = viewHolder;
    this.route = route;
  }
}
