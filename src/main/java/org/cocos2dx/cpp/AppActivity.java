/*
 * onCreate builds the ad system's views over the engine's content, creates the ad system and gives
 * it those views. Every lifecycle, new-intent and activity-result callback is then forwarded to
 * the static hooks of the ad system, game service, purchase and utility classes. The ad system is
 * told after super on the way up (start, resume) and before super on the way down (pause, stop,
 * destroy). So it is active only while the engine's activity is.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.gcs.NotificationsUtils;
import com.obvovel.gcs.Utils;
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

        // the ad system's views: a root over the game and a banners row at its bottom, hidden until Banners shows it
        RelativeLayout rootView = new RelativeLayout(this);
        LinearLayout bannersLayout = new LinearLayout(this);
        bannersLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams bannersParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannersParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootView.addView(bannersLayout, bannersParams);
        // addContentView adds the root next to any content already set rather than replacing it.
        // Because the root fills the window, its bottom-aligned child sits at the window's bottom
        // edge.
        addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The instance is created and given both views before the static OnCreate runs with the
        // saved state.
        AdSystem adSystem = AdSystem.CreateAdSystemInstance(this, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);
        adSystem.SetBannersLayout(bannersLayout);
        adSystem.SetRootView(rootView);
        AdSystem.OnCreate(this, savedInstanceState);
        Utils.OnCreate(this);
        NotificationsUtils.OnCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdSystem.OnStart(this);
        BGameService.onStart();
        BGameService.callOnStartEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdSystem.OnResume(this);
        BGameService.onResume();
    }

    @Override
    protected void onPause() {
        // The ad system pauses before the engine's activity does, the mirror of onResume, where it
        // resumes after.
        AdSystem.OnPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        AdSystem.OnStop(this);
        super.onStop();
        // The game service's stop event is sent only once the activity has stopped, just as its
        // start event follows super in onStart.
        BGameService.callOnStopEvent();
    }

    @Override
    protected void onDestroy() {
        AdSystem.OnDestroy(this);
        super.onDestroy();
        // Utils is told only after the engine's activity has been destroyed.
        Utils.OnDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AdSystem.OnNewIntent(this, intent);
        Utils.OnNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three receive every result with no filtering here, so telling their own request
        // codes apart is left to each of them.
        AdSystem.OnActivityResult(this, requestCode, resultCode, data);
        BGameService.onActivityResult(requestCode, resultCode, data);
        BIAP.onActivityResult(requestCode, resultCode, data);
    }
}
