/*
 * Keeps the current Activity in a static field so that push registration can later build a
 * FirebaseNotificationsTokenProvider with it; OnCreate must run before
 * RegisterForPushNotifications.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.util.Log;

public class NotificationsUtils {

    private static final String TAG = "GCSNotificationsUtils";

    private static Activity activity = null;

    public static void OnCreate(Activity activity) {
        // A recreated activity replaces the destroyed one; only the same activity again is ignored.
        if (NotificationsUtils.activity == activity) {
            Log.w(TAG, "OnCreate already called.");
            return;
        }
        NotificationsUtils.activity = activity;
    }

    /**
     * Only logs when no activity has been recorded, and logs instead of crashing when a class it
     * needs cannot be loaded at runtime.
     */
    public static void RegisterForPushNotifications() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.NotificationsUtils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        Log.d(TAG, "RegisterForPushNotifications");
        try {
            new FirebaseNotificationsTokenProvider(activity).generateToken();
        }
        catch (NoClassDefFoundError e) {
            Log.e(TAG, "RegisterForPushNotifications \u0435rror: " + e);
            e.printStackTrace();
        }
    }
}
