/*
 * Stand-in for Google Play services' AppSetIdClient (the app set id comes from Play services on
 * the device, which is not here): the app set id, made on the device the first time it is asked
 * for and kept in the app's preferences; it answers on the main thread's next turn, as Play
 * services answers later. A class here, not an interface: gcs.Utils looks its method up on the
 * client's own class.
 */
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.PublicTask;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AppSetIdClient {
    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        return new PublicTask<>(Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            // These preferences belong to this app alone, so each app gets its own id, where Play
            // services may share one among a developer's apps.
            SharedPreferences preferences = context.getSharedPreferences("app_set_id", Context.MODE_PRIVATE);
            String id = preferences.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("id", id).apply();
            }
            return new AppSetIdInfo(id);
        }));
    }
}
