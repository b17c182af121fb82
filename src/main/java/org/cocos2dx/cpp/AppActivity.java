package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.pelbelix.BGameService;
import com.welrivex.BIAP;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity: the engine's activity, joined to the Java parts of the game.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BGameService.onStart();
        BGameService.callOnStartEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BGameService.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BGameService.callOnStopEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BGameService.onActivityResult(requestCode, resultCode, data);
        BIAP.onActivityResult(requestCode, resultCode, data);
    }
}
