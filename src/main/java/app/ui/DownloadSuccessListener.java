/*
 * Adapts a successful Firebase Storage file download to the shared completion callback by
 * reporting true.
 */
package app.ui;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DownloadSuccessListener<TResult> implements OnSuccessListener<FileDownloadTask.TaskSnapshot> {

    public final Function1<? super Boolean, Unit> onCompleted;

    public DownloadSuccessListener(Function1<? super Boolean, Unit> onCompleted) {
        this.onCompleted = onCompleted;
    }

    @Override
    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
        // The snapshot is ignored; only the success flag is passed on.
        onCompleted.invoke(true);
    }

}
