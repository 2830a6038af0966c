/*
 * Wraps the adapter-to-list binding in a Runnable so it can run later; both fields are read from
 * the holder only when run executes.
 */
package app.ui;

import androidx.annotation.NonNull;

/**
 * Attaches holder.adapter to holder.recyclerView when run.
 */
public final class AdapterAttacher implements Runnable {

  public final TripFragment holder;

  @Override
  public final void run() {
    holder.recyclerView.setAdapter(holder.adapter);
  }

  public AdapterAttacher(@NonNull TripFragment holder) {
    this.holder = holder;
  }
}
