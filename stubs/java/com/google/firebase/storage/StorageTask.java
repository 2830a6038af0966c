// Stand-in for Firebase Storage's StorageTask (Firebase is not served here): progress listeners are
// called on the main looper as the work goes; success and failure go through a served
// play-services Task, so they too arrive on the main looper.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public abstract class StorageTask<ResultT> {
    final TaskCompletionSource<ResultT> result = new TaskCompletionSource<>();
    final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();

    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        result.getTask().addOnSuccessListener(listener);
        return this;
    }

    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        result.getTask().addOnFailureListener(listener);
        return this;
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    void progress(ResultT snapshot) {
        for (OnProgressListener<? super ResultT> l : new ArrayList<>(progressListeners)) l.onProgress(snapshot);
    }
}
