/*
 * Stand-in for Google Play Games' PlayersClient (Play Games can't be had here): answers later with
 * the player of the signed-in account, whose player id is the account's id.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> new Player(account.getId()));
    }
}
