/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity (served, but its resources can't be linked by
 * this machine's aapt): a plain Activity with the Activity Result API of androidx.activity. Each
 * launcher starts its contract's intent, or the intent sender inside it, for a result under a
 * request code of its own; onActivityResult hands a result with that code to its callback.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class AppCompatActivity extends Activity {
    private static final int FIRST_REQUEST_CODE = 0x10000;

    private final List<BiConsumer<Integer, Intent>> results = new ArrayList<>();

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        final int requestCode = FIRST_REQUEST_CODE + results.size();
        results.add((resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                Intent intent = contract.createIntent(AppCompatActivity.this, input);
                if (!StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST.equals(intent.getAction())) {
                    startActivityForResult(intent, requestCode);
                    return;
                }
                try {
                    IntentSender sender = intent.getParcelableExtra(StartIntentSenderForResult.EXTRA_INTENT_SENDER_REQUEST);
                    startIntentSenderForResult(sender, requestCode, null, 0, 0, 0);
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
        if (index >= 0 && index < results.size()) {
            results.get(index).accept(resultCode, data);
        }
    }
}
