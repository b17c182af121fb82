/*
 * Stand-in for Google Play Games' AchievementsClient (Play Games can't be had here): logs the
 * unlocks and increments it is sent, and answers later with the intent that opens the achievements
 * screen (which is not here either).
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private static final String TAG = "Games";
    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void unlock(String id) {
        Log.d(TAG, "unlock " + id + " for " + account.getId());
    }

    public void increment(String id, int numSteps) {
        Log.d(TAG, "increment " + id + " by " + numSteps + " for " + account.getId());
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> new Intent("games.achievements.SCREEN"));
    }
}
