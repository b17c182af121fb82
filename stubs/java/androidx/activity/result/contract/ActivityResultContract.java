/*
 * Stand-in for AndroidX Activity's ActivityResultContract (served, but AndroidX Activity's
 * resources can't be linked by this machine's aapt): makes the intent to start from the input, and
 * the output from the result.
 */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
