/*
 * The methods mirror the activity's start, resume, stop and result callbacks, alongside player
 * login, logout, access-token checks and achievements. One implementation can therefore sit behind
 * BGameService's static entry points.
 */
package com.pelbelix;

import android.content.Intent;

/**
 * A game service that BGameService forwards its static calls to.
 */
public interface BGameServiceImplementation {

    void callOnStartEvent();

    void callOnStopEvent();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onStart();

    void showPlayerLoginView();

    void showGamePlayerLoginView();

    void playerLogin();

    void playerLogout();

    void checkAuthentificatedAccessToken();

    void postAchievement(String achievementId, float completionPercentage, int value);

    void showAchievementsView();
}
