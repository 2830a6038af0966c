/*
 * Callback run once per route load that merges stored times into the loaded route and collects it,
 * then signals a waiting thread through a shared lock and counter. A thread waiting on lock can
 * watch pending fall to zero to learn that each load has reported back.
 */
package app.ui;

import it.briderix.busuniversal.model.Route;
import it.briderix.busuniversal.model.RouteTime;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class RouteLoadCallback
        extends Lambda
        implements Function1
{
  /**
   * Maps a key to an ArrayList of RouteTime; the cast in invoke relies on that element type.
   */
  public final HashMap routesDict;
  public final String key;
  /**
   * Shared holder whose element is the ArrayList that collects loaded routes.
   */
  public final Ref.ObjectRef counter;
  public final Function1 onComplete;
  public final Object lock;
  public final Ref.IntRef pending;
  
  @Override
  public Object invoke(Object loaded) {

        Route route = (Route) loaded;
        // A null route is not collected and calls onComplete with null, yet still decrements
        // pending below.
        if (route != null) {
          // Times stored under key, if any, are appended to the loaded route's own times list.
          if (this.routesDict.get(Objects.requireNonNull(this.key)) != null) {
            Object times = Objects.requireNonNull(this.routesDict.get(Objects.requireNonNull(this.key)));
            for (RouteTime tmpTime : (ArrayList<RouteTime>) times) {
              route.times.add(tmpTime);
            }
          }

          ((ArrayList) this.counter.element).add(route);
        } else {
          this.onComplete.invoke(null);
        }

        // One fewer route is still loading; wake up the waiting thread
        synchronized (this.lock) {
          // Decrementing and notifying under the same lock means a waiter that checks pending
          // while holding that lock cannot miss the wake-up.
          this.pending.element--;
          this.lock.notify();
        }

        return Unit.INSTANCE;
  }
  
  public RouteLoadCallback(HashMap routesDict, String key, Ref.ObjectRef counter, Function1 onComplete, Object lock, Ref.IntRef pending) {
    super(1);
    this.routesDict = routesDict;
    this.key = key;
    this.counter = counter;
    this.onComplete = onComplete;
    this.lock = lock;
    this.pending = pending;
  }
}
