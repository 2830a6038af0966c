/*
 * Handles the result of a location task: a failed task or a null location is logged as a warning
 * and ignored, and otherwise it only requires the service reference to be non-null.
 */
package app.ui.location;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.internal.Intrinsics;

import it.briderix.busuniversal.background.LocationUpdatesService;

import java.util.Objects;

public final class LocationCompleteListener implements OnCompleteListener<Location> {
    public final LocationUpdatesService service;

    public LocationCompleteListener(LocationUpdatesService service) {
        this.service = service;
    }

    @Override
    public void onComplete(Task<Location> task) {
        Intrinsics.checkNotNullParameter(task, "task");
        // getResult is called only on success, since getResult on a failed task throws.
        Location currentLocation = task.isSuccessful() ? task.getResult() : null;
        if (!task.isSuccessful() || currentLocation == null) {
            Log.w("BUS_LUBLIN", "Failed to get location.");
            return;
        }
        Objects.requireNonNull(this.service);
    }
}
