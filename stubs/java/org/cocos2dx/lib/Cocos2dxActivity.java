/*
 * Stand-in for the cocos2d-x engine's activity: the engine (and the game's C++ side) is not here.
 * It keeps the running activity for the static getters and only logs what the engine would do.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Unlike cocos2d-x's activity, onCreate here only stores the instance and logs, setting up no
 * engine view or native code.
 */
public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";
    private static Cocos2dxActivity sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        Log.d(TAG, "engine activity created: " + getClass().getName());
    }

    public static Context getContext() {
        return sActivity;
    }

    public static Cocos2dxActivity getActivity() {
        return sActivity;
    }

    public void setPlayerIdForFirebase(String playerId) {
        Log.d(TAG, "setPlayerIdForFirebase " + playerId);
    }

    public void notifySendLocalPush(String text, float localId) {
        Log.d(TAG, "notifySendLocalPush " + text + " " + localId);
    }

    public void notifyCancelAllLocalPushes() {
        Log.d(TAG, "notifyCancelAllLocalPushes");
    }
}
