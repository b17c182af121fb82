/*
 * Stand-in for AndroidX Activity's ActivityResult (served, but AndroidX Activity's resources can't
 * be linked by this machine's aapt): the data an activity answered with.
 */
package androidx.activity.result;

import android.content.Intent;

/**
 * Holds only the data intent; AndroidX's ActivityResult also carries the result code.
 */
public final class ActivityResult {
    private final Intent data;

    public ActivityResult(Intent data) {
        this.data = data;
    }

    public Intent getData() {
        return data;
    }
}
