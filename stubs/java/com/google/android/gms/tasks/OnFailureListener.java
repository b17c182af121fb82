/*
 * Stand-in for Google Play services' OnFailureListener (the services can't be had here):
 * the listener for a task's failure.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
