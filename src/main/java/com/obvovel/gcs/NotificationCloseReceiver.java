/*
 * Records an action taken on a notification and optionally re-delivers it after a delay. onReceive
 * reads the "notification" bundle from the intent and logs the intent's action and message into a
 * JSON array kept in shared preferences. It then cancels the posted notification by id. When a
 * positive snooze delay is given, it later replays the nested message bundle through
 * NotificationService.onMessageReceived. handleNotificationContent is static so other code can
 * append to the same log.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCloseReceiver extends BroadcastReceiver {
    public static final String PREFERENCES_NAME = "GCS::SHARED";
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

    /**
     * Appends one {message, action, timestamp} object to the JSON array string stored under
     * PREFERENCES_NOTIFICATION_KEY, and records nothing when action or message is null. The time
     * is stored as passed, so the caller picks the unit; onReceive passes seconds. apply() writes
     * the updated string asynchronously.
     */
    public static void handleNotificationContent(Context context, String action, String message, long time) {
        if (action == null || message == null) return;
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String notifications = preferences.getString(PREFERENCES_NOTIFICATION_KEY, "[]");
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(notifications);
        } catch (Exception e) {
            // A stored value that does not parse as a JSON array is replaced, so earlier entries
            // are dropped and the log restarts with this entry.
            jsonArray = new JSONArray();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", message);
            jsonObject.put("action", action);
            jsonObject.put("timestamp", time);
            jsonArray.put(jsonObject);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCES_NOTIFICATION_KEY, jsonArray.toString());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("notification");
        if (bundle != null) {
            // Integer division turns milliseconds into whole seconds, e.g. 12345 ms becomes 12.
            handleNotificationContent(context, intent.getAction(), bundle.getString("message"), System.currentTimeMillis() / 1000);
            // -1 is the default when the bundle has no id, and only ids of zero or more are
            // cancelled.
            int id = bundle.getInt("id", -1);
            if (id >= 0) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(id);
                }
            }
            // A missing snooze value reads as 0, which snooze treats as no snooze.
            long snooze = bundle.getLong("snooze", 0);
            snooze(context, bundle, snooze);
        }
    }

    /**
     * Nothing is scheduled when the delay is zero or less or when the nested "bundle" extra is
     * absent. The Handler binds to the calling thread's looper, which is the main thread inside
     * onReceive. After the delay the message is re-delivered on a new thread, where exceptions are
     * only printed.
     */
    private void snooze(final Context context, Bundle bundle, final long snoozeMillis) {
        if (snoozeMillis <= 0) return;
        final Bundle messageBundle = bundle.getBundle("bundle");
        if (messageBundle != null) {
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        NotificationService.onMessageReceived(messageBundle, context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    },
                    snoozeMillis);
        }
    }
}
