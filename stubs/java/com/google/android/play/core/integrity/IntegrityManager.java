/*
 * Stand-in for Play Integrity's IntegrityManager (Google Play and Google's servers are not here):
 * the token is made from the request, a JSON text carrying its nonce and the app's package, and
 * answers on the main thread's next turn, as Google Play answers later.
 */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.PublicTask;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class IntegrityManager {
    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return new PublicTask<>(Tasks.call(TaskExecutors.MAIN_THREAD, () -> new IntegrityTokenResponse(
                new JSONObject().put("nonce", request.nonce()).put("packageName", packageName).toString())));
    }
}
