/*
 * Forwards a tap on an agency row to the adapter's listener. The agency is fixed when the listener
 * is built at bind time, and the holder supplies the row whose name view goes with it.
 */
package app.ui;

import android.view.View;

import it.briderix.busuniversal.R;
import it.briderix.busuniversal.model.Agency;

/**
 * Passes the clicked agency and its row's name TextView to the agency callback.
 */
public final class AgencyRowClickListener
        implements View.OnClickListener
{
  public final AgencyAdapter.AgencyHolder holder;
  public final AgencyAdapter.AgencyListener callback;
  public final Agency agency;
  
  @Override
  public void onClick(View clicked) {
		// The name view is looked up from the holder's item view at click time.
		callback.onAgencyClick(agency, holder.itemView.findViewById(R.id.agencyNameTV));
	}
  
  public AgencyRowClickListener(AgencyAdapter.AgencyHolder holder, AgencyAdapter.AgencyListener callback, Agency agency) {
    this.holder = holder;
    this.callback = callback;
    this.agency = agency;
  }
}
