// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of work that
// completes once, with a value or an exception. Listeners run on the main thread, whether they are
// added before or after the task completes.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (complete) {
            if (exception == null) {
                final T value = result;
                mainHandler.post(() -> listener.onSuccess(value));
            }
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (complete) {
            if (exception != null) {
                final Exception error = exception;
                mainHandler.post(() -> listener.onFailure(error));
            }
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    /** Completes the task once; a later completion is ignored. */
    public synchronized void complete(T value, Exception error) {
        if (complete) {
            return;
        }
        complete = true;
        result = value;
        exception = error;
        if (error == null) {
            for (OnSuccessListener<? super T> listener : successListeners) {
                mainHandler.post(() -> listener.onSuccess(value));
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                mainHandler.post(() -> listener.onFailure(error));
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }
}
