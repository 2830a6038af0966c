// Stand-in for Firebase Storage's FileDownloadTask (Firebase is not served here): copies a local
// file in 64 KB steps, one main-looper message per step (so Robolectric's idle() runs it all),
// reporting progress after each step, then success; a missing or unreadable source fails.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final byte[] buffer = new byte[64 * 1024];
    private final File source;
    private final File target;
    private InputStream in;
    private OutputStream out;
    private long done;

    public class TaskSnapshot {
        private final long transferred = done;

        public long getBytesTransferred() { return transferred; }

        public long getTotalByteCount() { return source.length(); }
    }

    FileDownloadTask(File source, File target) {
        this.source = source;
        this.target = target;
        main.post(this::step);
    }

    private void step() {
        try {
            if (in == null) {
                in = new FileInputStream(source);
                out = new FileOutputStream(target);
            }
            int n = in.read(buffer);
            if (n < 0) {
                close();
                result.setResult(new TaskSnapshot());
                return;
            }
            out.write(buffer, 0, n);
            done += n;
            progress(new TaskSnapshot());
            main.post(this::step);
        } catch (IOException e) {
            close();
            result.setException(e);
        }
    }

    private void close() {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException ignored) {
            // nothing left to do with a stream that will not close
        }
    }
}
