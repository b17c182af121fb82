package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obvovel.adsystemnative.Natives;

import org.junit.Test;

public class SavesTest extends BackendTestCase
{
	@Test
	public void keepsThePlayersSaveOnTheServer() throws Exception
	{
		NewCommunicator(KEY).Start();
		// added after the start, on a first run: nothing cached yet
		Saves saves = new Saves(communicator, Natives.NewSaves(1));
		Await(() -> Natives.Count("SavesModuleReady") == 1);

		saves.SetPlayerId("player-1");
		Await(() -> Natives.Count("PlayerConnect") == 1);
		saves.Write("level 3".getBytes());
		saves.Flush();
		Await(() -> backend.Save("player-1") != null);
		assertEquals(1, backend.Save("player-1").getInt("sid"));

		saves.UnsetPlayerId();
		Await(() -> Natives.Count("PlayerDisconnect") == 1);
	}

	@Test
	public void aSecondDeviceGetsTheConflict() throws Exception
	{
		NewCommunicator(KEY).Start();
		Saves first = new Saves(communicator, Natives.NewSaves(1));
		Saves second = new Saves(communicator, Natives.NewSaves(2));
		Await(() -> Natives.Count("SavesModuleReady") == 2);
		first.SetPlayerId("player-1");
		Await(() -> Natives.Count("PlayerConnect") == 1);
		first.Write("level 3".getBytes());
		first.Flush();
		Await(() -> backend.Save("player-1") != null);

		// the second device logs in with the save at sid 1; the first one then writes sid 2
		second.SetPlayerId("player-1");
		Await(() -> Natives.Count("PlayerConnect") == 2);
		assertArrayEquals("level 3".getBytes(), second.Read());
		first.Write("level 4".getBytes());
		first.Flush();
		Await(() -> backend.Save("player-1").optInt("sid") == 2);

		second.Write("level 5".getBytes());
		second.Flush();
		Await(() -> Natives.Count("SavesConflict") == 1);
		Object[] conflict = Natives.Last("SavesConflict");
		assertEquals(2L, conflict[1]);
		assertEquals(2, conflict[2]);
		assertArrayEquals("level 4".getBytes(), (byte[]) conflict[3]);

		second.ResolveConflict(2, "level 5".getBytes(), false, false);
		second.Flush();
		Await(() -> backend.Save("player-1").optInt("sid") == 3);
		assertFalse(second.IsConflictPending());
	}
}
