/*
 * Stand-in for Google Play services' OnCompleteListener (the services can't be had here):
 * the listener for a task's completion.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
