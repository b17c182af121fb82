/*
 * Stand-in for Google Play services' OnCanceledListener (the services can't be had here):
 * the listener for a canceled task.
 */
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
