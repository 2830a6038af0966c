/*
 * Kotlin one-argument callback that deletes the stop at a given position from a StopsAdapter,
 * saves the favorites and tells the list what changed.
 */
package app.ui;

import app.ui.data.FavoritesStore;
import it.briderix.busuniversal.MyApplication;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ItemRemovalHandler
  extends Lambda
  implements Function1
{
  public final StopsAdapter owner;
  
  @Override
  public Object invoke(Object position) {
		// The position arrives boxed as a Number; removing before notifying keeps the adapter's
		// count in step with the notification.
		int pos = ((Number) position).intValue();
		this.owner.displayedStops.remove(pos);
		FavoritesStore.holder.get(MyApplication.getAppContext()).saveFavorites();
		this.owner.notifyItemRemoved(pos);
		StopsAdapter adapter = this.owner;
		// Rebinds rows from pos onward so each sees its new, shifted position.
		adapter.notifyItemRangeChanged(pos, adapter.displayedStops.size());
		return Unit.INSTANCE;
    }
  
  public ItemRemovalHandler(StopsAdapter owner) {
    super(1);
    this.owner = owner;
  }
}
