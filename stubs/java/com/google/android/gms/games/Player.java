/*
 * Stand-in for Google Play Games' Player (Play Games can't be had here): a player, by id.
 */
package com.google.android.gms.games;

public class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
