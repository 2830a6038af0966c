/*
 * Takes the agencies handed back by the query thread, builds the screen's adapter with a click
 * listener that holds this callback, and posts the adapter's attachment to the UI thread.
 */
package app.ui;

import android.app.Activity;

import java.util.ArrayList;

import it.briderix.busuniversal.model.Agency;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * AgencyQueryThread's callback for the agencies screen: on the main thread the list shows the
 * agencies, a tap opening that agency's routes. A null list (no database) shows nothing.
 */
public final class AgenciesCallback implements Function1<ArrayList<Agency>, Unit> {
    public final AgenciesFragment fragment;

    public AgenciesCallback(AgenciesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(ArrayList<Agency> agencies) {
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity to post to, so a null activity skips both steps,
        // just as a null list does.
        if (agencies != null && activity != null) {
            fragment.adapter = new AgencyAdapter(agencies, new AgencyClickListener(this));
            activity.runOnUiThread(new AgencyAdapterRunnable(this));
        }
        return Unit.INSTANCE;
    }
}
