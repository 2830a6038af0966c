/*
 * Handles a stop picked in a BusStopFragment by passing the stop id to that fragment's target
 * fragment and then popping the fragment manager's back stack. The result is delivered by calling
 * the target's onActivityResult directly, with the target request code, RESULT_OK and an Intent
 * whose "stopId" extra holds the id. With no target nothing is delivered, but the back stack is
 * still popped.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.jetbrains.annotations.NotNull;

import it.briderix.busuniversal.model.Stop;

public final class StopPickListener implements StopsAdapter.OnStopSelectedListener {

    public final BusStopFragment fragment;

    public StopPickListener(BusStopFragment receiver) {
        fragment = receiver;
    }

    @Override
    public void onStopSelected(@NotNull Stop item) {

        Intent intent = new Intent("StopSelectedNotification");
        intent.putExtra("stopId", item.id);

        Fragment parentFragment = fragment.getTargetFragment();
        if (parentFragment != null) {
            parentFragment.onActivityResult(
                    fragment.getTargetRequestCode(),
                    Activity.RESULT_OK,
                    intent);
        }

        FragmentManager manager = fragment.getFragmentManager();
        if (manager != null) {
            manager.popBackStack();
        }
    }
};
