/*
 * Sends game analytics events to Firebase Analytics through one shared instance that is created
 * when the class loads, using the context from Cocos2dxActivity. Each call logs one event with at
 * most one string parameter.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FirebaseController {

    final String LOG_TAG = "MUR_" + FirebaseController.class.getSimpleName();

    public static final FirebaseController mInstance = new FirebaseController();

    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseController() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Cocos2dxActivity.getContext());
    }

    /**
     * An empty paramName logs the event with an empty bundle, and a null paramName throws when
     * isEmpty is called.
     */
    public static void sendEvent(String eventName, String paramName, String paramValue) {
        Log.d(mInstance.LOG_TAG, "sendEvent JAVA");
        Bundle bundle = new Bundle();
        if (!paramName.isEmpty()) {
            bundle.putString(paramName, paramValue);
        }
        mInstance.mFirebaseAnalytics.logEvent(eventName, bundle);
    }

}
