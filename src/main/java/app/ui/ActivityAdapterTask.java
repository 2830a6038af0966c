package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import it.briderix.busuniversal.TripPlannerSearchActivity;

public final class ActivityAdapterTask
  implements Runnable
{
  public final ActivitySource source;
  
  @Override
  public final void run() {
	  TripPlannerSearchActivity activity = this.source.this$0;
	  RecyclerView recyclerView = activity.mRecyclerView;
	  // Does nothing when the activity's RecyclerView is still null, instead of throwing.
	  if (recyclerView != null) {
		  recyclerView.setAdapter(activity.mAdapter);
	  }
    }
  
  public ActivityAdapterTask(ActivitySource source) {
    this.source = source;
  }
}
