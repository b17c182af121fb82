/*
 * Stand-in for Google Play services' OnSuccessListener (the services can't be had here):
 * the listener for a task's result.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
