package app.ui;

import android.net.Uri;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Handle the downloading of a file from Google Cloud Storage
 *
 */
public final class StorageDownloader {

    public final FirebaseStorage storage;
    public StorageTask<FileDownloadTask.TaskSnapshot> task;

    public StorageDownloader() {
        this.storage = FirebaseStorage.getInstance();
    }

    /**
     * Downloads a file from the Cloud Storage {@param source}
     * to a local {@param destinationDirectory} with a given {@param destinationFile} name
     *
     * @param source               the url (http or gs) of a file to download
     * @param onProgress           callback invoked when progress proceeds, size is in 0..1 range
     * @param onCompleted          callback invoked at the end and passes a true value in case
     *                             of success and a false value in case of failure.
     */
    public void downloadFile(String source, final String destinationDirectory, final String destinationFile,
                             Function1<? super Float, Unit> onProgress, final Function1<? super Boolean, Unit> onCompleted) throws java.io.IOException {

        StorageReference httpReference = this.storage.getReferenceFromUrl(source);
        // The target path joins destinationDirectory and destinationFile, e.g. "/data/x" and
        // "a.json" give "/data/x/a.json".
        FileDownloadTask downloadTask = httpReference.getFile(Uri.fromFile(new File(destinationDirectory, destinationFile)));

        // Register observers to listen for when the download is done or if it fails
        downloadTask.addOnSuccessListener(new DownloadSuccessListener(onCompleted));
        downloadTask.addOnFailureListener(new DownloadFailureListener(onCompleted));
        // Kept in task so callers can reach the running download, e.g. to cancel it.
        this.task = downloadTask;

        downloadTask.addOnProgressListener(new DownloadProgressListener(onProgress));
    }
}
