/*
 * Lets an AgencyRoutesThread's loaded route list be delivered, as a Kotlin Function1, to the
 * callback stored on that thread.
 */
package app.ui;

import app.ui.data.AgencyRoutesThread;
import it.briderix.busuniversal.model.Route;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class RoutesLoadedCallback extends Lambda<Unit> implements Function1<ArrayList<Route>, Unit> {
    public final AgencyRoutesThread owner;

    @Override
    public Unit invoke(ArrayList<Route> routes) {
        // Reads owner.callback at call time, so it uses whatever callback the thread holds when
        // the routes arrive.
        this.owner.callback.invoke(routes);
        return Unit.INSTANCE;
    }

    public RoutesLoadedCallback(AgencyRoutesThread owner) {
        // The arity passed to Lambda is 1, matching Function1.
        super(1);
        this.owner = owner;
    }
}
