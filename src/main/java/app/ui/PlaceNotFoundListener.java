/*
 * Failure listener for place lookups, shared through INSTANCE, that logs an ApiException's message
 * under the BUS_LUBLIN tag.
 */
package app.ui;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

import kotlin.jvm.internal.Intrinsics;

public final class PlaceNotFoundListener implements OnFailureListener {
    public static final PlaceNotFoundListener INSTANCE = new PlaceNotFoundListener();

    @Override
    public final void onFailure(Exception exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");

        // Any other exception type is ignored; only the message is logged, not the status code.
        if (exception instanceof ApiException) {
            var apiException = (ApiException) exception;
            Log.e("BUS_LUBLIN", "Place not found: " + exception.getMessage());
        }
    }
}
