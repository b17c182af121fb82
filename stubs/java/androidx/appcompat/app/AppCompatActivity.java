/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity (served, but its resources can't be linked by
 * this machine's aapt): a plain Activity with the Activity Result API of androidx.activity. Each
 * launcher starts its input, an intent or an IntentSenderRequest's intent sender, for a result
 * under a request code of its own (100, 101…); onActivityResult hands a result with that code to
 * its callback.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class AppCompatActivity extends Activity {
    private static final int FIRST_REQUEST_CODE = 100;

    private final List<BiConsumer<Integer, Intent>> results = new ArrayList<>();

    /**
     * Registration works at any time here, while AndroidX throws for a registration made once the
     * activity has started. Request codes are 100 plus the number of earlier registrations, while
     * AndroidX picks random ones.
     */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        final int requestCode = FIRST_REQUEST_CODE + results.size();
        results.add((resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                if (!(input instanceof IntentSenderRequest)) {
                    startActivityForResult((Intent) input, requestCode);
                    return;
                }
                try {
                    startIntentSenderForResult(((IntentSenderRequest) input).getIntentSender(), requestCode, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    callback.onActivityResult(contract.parseResult(RESULT_CANCELED, null));
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int index = requestCode - FIRST_REQUEST_CODE;
        // A code outside the registered range gets only Activity's own handling.
        if (index >= 0 && index < results.size()) {
            results.get(index).accept(resultCode, data);
        }
    }
}
