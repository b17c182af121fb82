/*
 * Stand-in for AndroidX Activity's ActivityResultContracts (served, but AndroidX Activity's
 * resources can't be linked by this machine's aapt): start an intent, or an intent sender, for a
 * result (see AppCompatActivity) and answer with the ActivityResult.
 */
package androidx.activity.result.contract;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    public static final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
        @Override
        public ActivityResult parseResult(int resultCode, Intent intent) {
            // The result code is dropped here, while AndroidX keeps it in the ActivityResult it
            // returns.
            return new ActivityResult(intent);
        }
    }

    public static final class StartIntentSenderForResult extends ActivityResultContract<IntentSenderRequest, ActivityResult> {
        @Override
        public ActivityResult parseResult(int resultCode, Intent intent) {
            return new ActivityResult(intent);
        }
    }
}
