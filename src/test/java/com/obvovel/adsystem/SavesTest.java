/*
 * Checks the Saves bridge against the test backend. Saves objects with native handles 1 and 2
 * share one communicator and report through the recorded callbacks. The first test connects a
 * player, flushes a save and checks its sid on the server. It then cuts the stored save in half
 * and expects an empty read. The second test uses two devices on the same player to raise a
 * conflict, resolve it and see sids climb from 1 to 3.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obvovel.adsystemnative.Natives;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

public class SavesTest extends BackendTestCase {
    @Test
    public void keepsThePlayersSaveOnTheServer() throws Exception {
        // added after the start, on a first run: nothing cached yet; the busy workers make the
        // first refresh wait for the module
        newCommunicator(KEY);
        CountDownLatch busy = busyWorkers();
        communicator.Start();
        // The module is created while the workers are still held, so its first refresh cannot run
        // before it exists.
        Saves saves = new Saves(communicator, Natives.newSaves(1));
        busy.countDown();
        await(() -> Natives.count("SavesModuleReady") == 1);

        saves.SetPlayerId("player-1");
        await(() -> Natives.count("PlayerConnect") == 1);
        saves.Write("level 3".getBytes());
        // Flush pushes the written bytes; waiting for the backend's record proves the upload
        // arrived.
        saves.Flush();
        await(() -> backend.save("player-1") != null);
        // The first save of a player gets sid 1.
        assertEquals(1, backend.save("player-1").getInt("sid"));

        saves.UnsetPlayerId();
        await(() -> Natives.count("PlayerDisconnect") == 1);

        // a save cut short on the server logs in as an empty one
        JSONObject kept = backend.save("player-1");
        // The stored save is Base64 text. Halving the decoded bytes, for example 40 bytes down to
        // 20, and encoding them again keeps it valid Base64 but incomplete.
        byte[] zipped = Base64.getDecoder().decode(kept.getString("save"));
        kept.put("save", Base64.getEncoder().encodeToString(Arrays.copyOf(zipped, zipped.length / 2)));
        saves.SetPlayerId("player-1");
        await(() -> Natives.count("PlayerConnect") == 2);
        assertArrayEquals(new byte[0], saves.Read());
    }

    @Test
    public void aSecondDeviceGetsTheConflict() throws Exception {
        newCommunicator(KEY);
        CountDownLatch busy = busyWorkers();
        communicator.Start();
        Saves first = new Saves(communicator, Natives.newSaves(1));
        // Two modules on one communicator, so SavesModuleReady must be counted twice.
        Saves second = new Saves(communicator, Natives.newSaves(2));
        busy.countDown();
        await(() -> Natives.count("SavesModuleReady") == 2);
        first.SetPlayerId("player-1");
        await(() -> Natives.count("PlayerConnect") == 1);
        first.Write("level 3".getBytes());
        first.Flush();
        await(() -> backend.save("player-1") != null);

        // the second device logs in with the save at sid 1; the first one then writes sid 2
        second.SetPlayerId("player-1");
        await(() -> Natives.count("PlayerConnect") == 2);
        // The second device logs in with the first device's save at sid 1.
        assertArrayEquals("level 3".getBytes(), second.Read());
        first.Write("level 4".getBytes());
        first.Flush();
        await(() -> backend.save("player-1").optInt("sid") == 2);

        second.Write("level 5".getBytes());
        second.Flush();
        // The second device writes on top of sid 1 while the server is at sid 2, which raises a
        // conflict on handle 2.
        await(() -> Natives.count("SavesConflict") == 1);
        Object[] conflict = Natives.last("SavesConflict");
        // The shadow records {name, handle, slot, data}: the handle is a long, the int the shadow
        // names slot is 2, and the data is the server's "level 4".
        assertEquals(2L, conflict[1]);
        assertEquals(2, conflict[2]);
        assertArrayEquals("level 4".getBytes(), (byte[]) conflict[3]);

        // The same 2 goes back to ResolveConflict with the bytes to keep; the flush after it
        // produces sid 3 and clears the pending flag.
        second.ResolveConflict(2, "level 5".getBytes(), false, false);
        second.Flush();
        await(() -> backend.save("player-1").optInt("sid") == 3);
        assertFalse(second.IsConflictPending());

        // a conflict whose save is not Base64 comes as an empty save
        backend.save("player-1").put("save", "A");
        // The first device is now behind sid 3, so its write raises the second conflict and
        // carries the broken save.
        first.Write("level 6".getBytes());
        first.Flush();
        await(() -> Natives.count("SavesConflict") == 2);
        assertArrayEquals(new byte[0], (byte[]) Natives.last("SavesConflict")[3]);
    }
}
