package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obvovel.adsystemnative.Natives;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FriendsTest extends BackendTestCase
{
	@Test
	public void invitesAndFollowsFriends() throws Exception
	{
		NewCommunicator(KEY).Start();
		Friends friends = new Friends(communicator, Natives.NewFriends());
		Await(() -> Natives.Count("ResponseReceived") == 1);

		friends.SetId(0, "ann");
		int invite = friends.InviteFriends(0, new String[]{"bob", "ann"}, 1);
		Await(() -> Natives.Count("InviteResponse") == 1);
		Map<String, Integer> statuses = new HashMap<>();
		statuses.put("bob", Friends.EInviteStatus.OK.asInt());
		statuses.put("ann", Friends.EInviteStatus.SELF.asInt());
		assertArrayEquals(new Object[]{"InviteResponse", invite, statuses}, Natives.Last("InviteResponse"));

		// ann's progress goes up with the next refresh, when the game comes back to the front
		friends.SetProgress("level 7".getBytes());
		app.pause().stop().restart().resume();
		Await(() -> Natives.Count("ResponseReceived") == 2);
		int progress = friends.RequestFriendsProgress(new String[]{"ann", "cid"});
		Await(() -> Natives.Count("ProgressReceived") == 1);
		assertEquals(progress, Natives.Last("ProgressReceived")[1]);
		Map<?, ?> received = (Map<?, ?>) Natives.Last("ProgressReceived")[2];
		assertEquals(1, received.size());
		assertArrayEquals("level 7".getBytes(), (byte[]) received.get("ann"));

		friends.SetId(0, "bob");
		int challengers = friends.GetChallengers();
		Await(() -> Natives.Count("ChallengersReceived") == 1);
		assertArrayEquals(new Object[]{"ChallengersReceived", challengers, new String[]{"ann"}}, Natives.Last("ChallengersReceived"));
	}

	@Test
	public void failsWithTheBackendDown() throws Exception
	{
		Friends friends = new Friends(NewCommunicator(KEY), Natives.NewFriends());
		friends.SetId(0, "ann");
		backend.Stop();
		int invite = friends.InviteFriends(0, new String[]{"bob"}, 1);
		int progress = friends.RequestFriendsProgress(new String[]{"bob"});
		int challengers = friends.GetChallengers();
		Await(() -> Natives.calls.size() == 4);
		assertArrayEquals(new Object[]{"InviteFailed", invite}, Natives.Last("InviteFailed"));
		assertArrayEquals(new Object[]{"ProgressFailed", progress}, Natives.Last("ProgressFailed"));
		assertArrayEquals(new Object[]{"ChallengersFailed", challengers}, Natives.Last("ChallengersFailed"));
	}
}
