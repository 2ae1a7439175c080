package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (Google Play services can't be had here):
 * a task that is already complete, successful or not, and tells each listener at once.
 */
public class Task<T> {

    private final boolean successful;
    private final T result;

    public Task(boolean successful) {
        this(successful, null);
    }

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
