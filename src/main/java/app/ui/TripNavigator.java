/*
 * Opens a TripFragment when a route row is tapped. It replaces the contents of flContent, animates
 * the tapped name TextView as a shared element and puts the change on the back stack.
 */
package app.ui;

import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.briderix.busuniversal.model.Route;
import it.turutu.buslublin.R;

public final class TripNavigator  implements RoutesAdapter.OnRouteClickListener {

    public final RoutesFragment owner;

    public TripNavigator(RoutesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRouteClick(Route route, TextView sharedTextView) {
        // Besides the route, the remaining arguments are fixed as null, "" and "".
        TripFragment fragment = TripFragment.newInstance(route, null, "", "");
        FragmentManager fragmentManager = owner.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // RoutesAdapter set this name on the row's TextView, and the shared element is registered
        // under that same name.
        String transitionName = ViewCompat.getTransitionName(sharedTextView);
        // With addToBackStack, Back returns to the routes list. commit() schedules the transaction
        // asynchronously rather than running it immediately.
        transaction
                .addSharedElement(sharedTextView, transitionName)
                .replace(R.id.flContent, fragment)
                .addToBackStack("TripFragment")
                .commit();
    }
}
