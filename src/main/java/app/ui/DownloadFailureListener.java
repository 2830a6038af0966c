/*
 * Adapts a Google Play Services task failure to the shared completion callback by reporting false.
 */
package app.ui;

import com.google.android.gms.tasks.OnFailureListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DownloadFailureListener implements OnFailureListener {

    public final Function1<? super Boolean, Unit> onCompleted;

    public DownloadFailureListener(Function1<? super Boolean, Unit> onCompleted) {
        this.onCompleted = onCompleted;
    }

    @Override
    public final void onFailure(Exception exception) {
        // The exception is dropped; callers learn only that the download failed.
        onCompleted.invoke(false);
    }
}
