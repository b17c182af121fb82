/*
 * Stand-in for AndroidX Activity's IntentSenderRequest (served, but AndroidX Activity's resources
 * can't be linked by this machine's aapt): an intent sender to start for a result.
 */
package androidx.activity.result;

import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Keeps only the intent sender, without the fill-in intent and flags that AndroidX's request
 * carries.
 */
public final class IntentSenderRequest {
    private final IntentSender intentSender;

    private IntentSenderRequest(IntentSender intentSender) {
        this.intentSender = intentSender;
    }

    public IntentSender getIntentSender() {
        return intentSender;
    }

    public static final class Builder {
        private final IntentSender intentSender;

        public Builder(PendingIntent pendingIntent) {
            intentSender = pendingIntent.getIntentSender();
        }

        public IntentSenderRequest build() {
            return new IntentSenderRequest(intentSender);
        }
    }
}
