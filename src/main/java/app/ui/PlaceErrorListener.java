/*
 * Failure listener for place lookups, shared through INSTANCE, that logs an ApiException's status
 * code under the BUS_LUBLIN tag.
 */
package app.ui;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

import kotlin.jvm.internal.Intrinsics;

public final class PlaceErrorListener implements OnFailureListener {
    public static final PlaceErrorListener INSTANCE = new PlaceErrorListener();

    @Override
    public final void onFailure(Exception exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");

        // Any other exception type is ignored without logging.
        if (exception instanceof ApiException) {
            var apiException = (ApiException) exception;
            Log.e("BUS_LUBLIN", "Place not found: " + apiException.getStatusCode());
        }
    }
}
