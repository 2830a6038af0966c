/*
 * Runnable that installs the activity's adapter on its RecyclerView, but unlike
 * ActivityAdapterTask it requires the list view to exist.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public final class AdapterAssignTask
  implements Runnable
{
  public final it.briderix.busuniversal.TripPlannerSearchActivity source;
  
  @Override
  public final void run() {
	  RecyclerView recyclerView = this.source.recyclerView;
	  // A null view throws NullPointerException here rather than being skipped.
	  Objects.requireNonNull(recyclerView);
	  recyclerView.setAdapter(this.source.adapter);
    }
  
  public AdapterAssignTask(it.briderix.busuniversal.TripPlannerSearchActivity source) {
    this.source = source;
  }
}
