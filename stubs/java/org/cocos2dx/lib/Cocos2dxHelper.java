/*
 * Stand-in for the cocos2d-x engine's helper: the engine is not here; it hands out the running activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Returns the activity stored by Cocos2dxActivity.onCreate, not one passed to an init call.
 */
public class Cocos2dxHelper {
    public static Activity getActivity() {
        return Cocos2dxActivity.getActivity();
    }
}
