/*
 * Stand-in for AndroidX Activity's ActivityResultContract (served, but AndroidX Activity's
 * resources can't be linked by this machine's aapt): makes the output from a launched activity's
 * result.
 */
package androidx.activity.result.contract;

import android.content.Intent;

/**
 * Has no createIntent, unlike AndroidX's contract.
 */
public abstract class ActivityResultContract<I, O> {
    public abstract O parseResult(int resultCode, Intent intent);
}
