/*
 * Runnable that installs the activity's adapter on its RecyclerView when run, so the assignment
 * can be posted and performed later.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import it.briderix.busuniversal.TripPlannerSearchActivity;

public final class ActivityAdapterTask
  implements Runnable
{
  public final TripPlannerSearchActivity source;
  
  @Override
  public final void run() {
	  TripPlannerSearchActivity activity = this.source;
	  RecyclerView recyclerView = activity.recyclerView;
	  // A missing list view turns the task into a no-op instead of an error.
	  if (recyclerView != null) {
		  recyclerView.setAdapter(activity.adapter);
	  }
    }
  
  public ActivityAdapterTask(TripPlannerSearchActivity source) {
    this.source = source;
  }
}
