package app.ui;

import android.view.View;
import android.widget.TextView;

import it.briderix.busuniversal.R;
import it.briderix.busuniversal.model.Agency;

/**
 * Passes the clicked agency and its row's name TextView to the agency callback.
 */
public final class AgencyClickListener2
        implements View.OnClickListener
{
  public final AgencyAdapter.AgencyHolder listener;
  public final AgencyAdapter.AgencyListener callback;
  public final Agency agency;
  
  @Override
  public void onClick(View clicked) {
		AgencyAdapter.AgencyListener clickCallback = callback;
		Agency agency = this.agency;
		View itemView = listener.itemView;
		// The name view is looked up from the holder's item view at click time.
		TextView view = (TextView) itemView.findViewById(R.id.agencyNameTV);
		clickCallback.onAgencyClick(agency, view);
	}
  
  public AgencyClickListener2(AgencyAdapter.AgencyHolder listener, AgencyAdapter.AgencyListener callback, Agency agency) {
    this.listener = listener;
    this.callback = callback;
    this.agency = agency;
  }
}
