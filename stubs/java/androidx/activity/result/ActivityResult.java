/*
 * Stand-in for AndroidX Activity's ActivityResult (served, but AndroidX Activity's resources can't
 * be linked by this machine's aapt): the result code and data an activity answered with.
 */
package androidx.activity.result;

import android.content.Intent;

public final class ActivityResult {
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
