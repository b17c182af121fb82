/*
 * Stand-in for the Adjust SDK's Adjust (the SDK and its attribution service can't be had here):
 * logs what it is given (start, sessions, events, session parameters, push token, deep links).
 * No adid is ever assigned, so getAdid answers null. The attribution comes from Adjust's servers:
 * getAttribution answers null (none yet) until a test's own call gives one (setAttribution).
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";
    private static boolean enabled = false;
    private static volatile AdjustAttribution attribution;

    public static void onCreate(AdjustConfig config) {
        enabled = true;
        Log.d(TAG, "onCreate " + config);
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "trackEvent " + event);
    }

    public static void addSessionCallbackParameter(String key, String value) {
        Log.d(TAG, "addSessionCallbackParameter " + key + "=" + value);
    }

    public static void removeSessionCallbackParameter(String key) {
        Log.d(TAG, "removeSessionCallbackParameter " + key);
    }

    public static void setPushToken(String token, Context context) {
        Log.d(TAG, "setPushToken " + token);
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        Log.d(TAG, "appWillOpenUrl " + url);
    }

    public static String getAdid() {
        return null;
    }

    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    public static void setAttribution(AdjustAttribution given) {
        attribution = given;
    }

    /**
     * Answers a fixed text, while the SDK answers its own version string.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
