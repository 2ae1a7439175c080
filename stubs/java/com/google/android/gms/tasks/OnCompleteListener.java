package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' task listener (Google Play services can't be had here).
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
