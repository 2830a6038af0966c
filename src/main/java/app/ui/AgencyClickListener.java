/*
 * Opens the routes screen for a tapped agency with a shared-element animation. onAgencyClick packs
 * the agency and the tapped text view's transition name into the new fragment's arguments. Then,
 * on the activity's UI thread, it sets a move transition for the shared text and a delayed fade
 * for the rest, and swaps the new fragment into the content container. All timing comes from the
 * host fragment's timeoutMs and intervalMs.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.jvm.internal.Intrinsics;
import it.briderix.busuniversal.model.Agency;
import it.turutu.buslublin.R;

public final class AgencyClickListener implements AgencyAdapter.AgencyListener {
    public final AgenciesCallback host;

    public AgencyClickListener(AgenciesCallback agenciesCallback) {
        this.host = agenciesCallback;
    }

    @Override
    public void onAgencyClick(Agency agency, TextView textView) {
        Intrinsics.checkNotNullParameter(agency, "agency");
        Intrinsics.checkNotNullParameter(textView, "sharedTextView");
        String transitionName = ViewCompat.getTransitionName(textView);
        // The tapped view must carry a transition name; without one this throws
        // NullPointerException before any fragment is built.
        Intrinsics.checkNotNull(transitionName);
        Intrinsics.checkNotNullExpressionValue(transitionName, "ViewCompat.getTransitionName(sharedTextView)!!");
        Intrinsics.checkNotNullParameter(agency, "agency");
        Intrinsics.checkNotNullParameter(transitionName, "transitionName");
        final RoutesFragment agencyDetailFragment = new RoutesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_agency", agency);
        bundle.putString("param_transition_name", transitionName);
        agencyDetailFragment.setArguments(bundle);
        Activity activity = this.host.fragment.getActivity();
        // When the fragment is detached there is no activity, and the tap is dropped without any
        // navigation.
        if (activity != null) {
            final TextView textView2 = textView;
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TransitionSet transitionSet = new TransitionSet();
                    transitionSet.addTransition(TransitionInflater.from(host.fragment.getActivity()).inflateTransition(android.R.transition.move));
                    transitionSet.setDuration(host.fragment.timeoutMs);
                    transitionSet.setStartDelay(host.fragment.intervalMs);
                    agencyDetailFragment.setSharedElementEnterTransition(transitionSet);
                    Fade fade = new Fade();
                    // The fade waits until the shared move has finished: with timeoutMs 300 and
                    // intervalMs 100, the move runs from 100 to 400 ms and the fade from 400 to
                    // 500 ms.
                    fade.setStartDelay(host.fragment.timeoutMs + host.fragment.intervalMs);
                    fade.setDuration(host.fragment.intervalMs);
                    agencyDetailFragment.setEnterTransition(fade);
                    FragmentManager fragmentManager = host.fragment.getFragmentManager();
                    Intrinsics.checkNotNull(fragmentManager);
                    FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
                    String sharedName = ViewCompat.getTransitionName(textView2);
                    Intrinsics.checkNotNull(sharedName);
                    // Adding to the back stack under "RoutesFragment" lets Back return to the
                    // agency list; the shared element is keyed by the same transition name that
                    // was put in the arguments.
                    beginTransaction.addSharedElement(textView2, sharedName).replace(R.id.flContent, agencyDetailFragment).addToBackStack("RoutesFragment").commit();
                }
            });
        }
    }
}
