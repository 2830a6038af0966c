package app.ui;

import androidx.annotation.NonNull;

/**
 * Attaches holder.owner.fragment.adapter to holder.owner.recyclerView when run.
 */
public final class AdapterAttacher implements Runnable {

  public final RouteListCallback holder;

  @Override
  public final void run() {
    holder.owner.recyclerView.setAdapter(holder.owner.fragment.adapter);
  }

  public AdapterAttacher(@NonNull RouteListCallback holder) {
    this.holder = holder;
  }
}
