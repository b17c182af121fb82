/*
 * Checks the Friends bridge against the test backend through the callbacks Natives records. The
 * first test invites players, uploads progress on a later refresh, reads it back and lists
 * challengers. Each time it matches the returned request id with the id in the callback. The
 * second test stops the backend and expects every request's failure callback, carrying its own id.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obvovel.adsystemnative.Natives;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FriendsTest extends BackendTestCase {
    @Test
    public void invitesAndFollowsFriends() throws Exception {
        newCommunicator(KEY).Start();
        // Natives.newFriends gives the bridge handle 3; the shadows drop the handle and record
        // only the request id.
        Friends friends = new Friends(communicator, Natives.newFriends());
        // The first ResponseReceived marks the communicator's first refresh as done.
        await(() -> Natives.count("ResponseReceived") == 1);

        friends.SetId(0, "ann");
        // Ann invites bob and herself: bob comes back OK and ann comes back SELF, keyed by player
        // id with asInt values.
        int invite = friends.InviteFriends(0, new String[]{"bob", "ann"}, 1);
        await(() -> Natives.count("InviteResponse") == 1);
        Map<String, Integer> statuses = new HashMap<>();
        statuses.put("bob", Friends.EInviteStatus.OK.asInt());
        statuses.put("ann", Friends.EInviteStatus.SELF.asInt());
        assertArrayEquals(new Object[]{"InviteResponse", invite, statuses}, Natives.last("InviteResponse"));

        // ann's progress goes up with the next refresh, when the game comes back to the front
        friends.SetProgress("level 7".getBytes());
        app.pause().stop().restart().resume();
        await(() -> Natives.count("ResponseReceived") == 2);
        // Only ann has stored progress, so cid is left out and the map holds one entry.
        int progress = friends.RequestFriendsProgress(new String[]{"ann", "cid"});
        await(() -> Natives.count("ProgressReceived") == 1);
        assertEquals(progress, Natives.last("ProgressReceived")[1]);
        Map<?, ?> received = (Map<?, ?>) Natives.last("ProgressReceived")[2];
        assertEquals(1, received.size());
        assertArrayEquals("level 7".getBytes(), (byte[]) received.get("ann"));

        // Bob is now the player, and ann invited him, so his challengers are just ann.
        friends.SetId(0, "bob");
        int challengers = friends.GetChallengers();
        await(() -> Natives.count("ChallengersReceived") == 1);
        assertArrayEquals(new Object[]{"ChallengersReceived", challengers, new String[]{"ann"}}, Natives.last("ChallengersReceived"));
    }

    @Test
    public void failsWithTheBackendDown() throws Exception {
        // Start is never called here, so every request hits a backend that is already down.
        Friends friends = new Friends(newCommunicator(KEY), Natives.newFriends());
        friends.SetId(0, "ann");
        backend.stop();
        int invite = friends.InviteFriends(0, new String[]{"bob"}, 1);
        int progress = friends.RequestFriendsProgress(new String[]{"bob"});
        int challengers = friends.GetChallengers();
        // Checking last != null for each name lets the three failures arrive in any order.
        await(() -> Natives.last("InviteFailed") != null && Natives.last("ProgressFailed") != null && Natives.last("ChallengersFailed") != null);
        assertArrayEquals(new Object[]{"InviteFailed", invite}, Natives.last("InviteFailed"));
        assertArrayEquals(new Object[]{"ProgressFailed", progress}, Natives.last("ProgressFailed"));
        assertArrayEquals(new Object[]{"ChallengersFailed", challengers}, Natives.last("ChallengersFailed"));
    }
}
