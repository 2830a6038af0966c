/*
 * Converts Firebase Storage download progress snapshots into a 0..1 fraction for a Kotlin
 * callback.
 */
package app.ui;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DownloadProgressListener<ProgressT> implements OnProgressListener<FileDownloadTask.TaskSnapshot> {

    public final Function1<? super Float, Unit> onProgress;

    public DownloadProgressListener(Function1<? super Float, Unit> onProgress) {
        this.onProgress = onProgress;
    }

    @Override
    public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
        // For example, 512 of 2048 bytes gives 0.25. A total of 0 yields NaN, or Infinity once
        // bytes arrive, because this is float division.
        float progress = (float) snapshot.getBytesTransferred() / (float) snapshot.getTotalByteCount();
        onProgress.invoke(progress);
    }
}
