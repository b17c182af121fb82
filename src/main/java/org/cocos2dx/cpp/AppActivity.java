package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.obvovel.gcs.NotificationsUtils;
import com.obvovel.gcs.Utils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity: the engine's activity, joined to the Java parts of the game.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.OnCreate(this);
        NotificationsUtils.OnCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.OnNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.OnDestroy();
    }
}
