/*
 * Checks DLC file downloads against the test backend. startWithTheList serves one file and builds
 * a DLC whose callbacks go to a recording listener. It registers free space for the DLC folder,
 * starts the communicator and waits for the list, so every test asks for updates only after the
 * list is known. Each test then waits on the recorded callbacks, such as complete, failed,
 * canceled or up-to-date. It reads their arguments by position from the {name, args...} arrays
 * that Natives keeps.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obvovel.adsystemnative.Natives;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class DLCTest extends BackendTestCase {
    File file;
    DLC dlc;

    // the server lists dlc/level2.dat; the device has room for it
    void startWithTheList() throws Exception {
        // The served file sits under the test folder's dlc directory; rewriting it later changes
        // what the server hands out.
        file = new File(folder.newFolder("dlc"), "level2.dat");
        Files.write(file.toPath(), "level two".getBytes());
        Map<Integer, Object> parameters = new HashMap<>();
        // Minimum and maximum DLC versions are both 1, pinning the range to that single version.
        parameters.put(Parameters.EKey.DLC_MIN_VERSION, 1);
        parameters.put(Parameters.EKey.DLC_MAX_VERSION, 1);
        dlc = new DLC(newCommunicator(KEY), Natives.listener(DLC.IDLC.class), parameters);
        // Reports 100 total, free and available blocks for the DLC folder's path before the
        // communicator starts, so the device seems to have room.
        ShadowStatFs.registerStats(dlc.GetPathToDlcFolder(), 100, 100, 100);
        communicator.Start();
        // Exactly one list callback means the list arrived; UpdateDlcFile is never called before
        // that.
        await(() -> Natives.count("OnDlcListUpdated") == 1);
    }

    @Test
    public void downloadsAListedFile() throws Exception {
        startWithTheList();
        int id = dlc.UpdateDlcFile("level2.dat", false);
        await(() -> Natives.count("OnDlcFileUpdateComplete") == 1);
        Object[] complete = Natives.last("OnDlcFileUpdateComplete");
        // Index 0 is the callback name, index 1 the id UpdateDlcFile returned, index 2 the path of
        // the finished file.
        assertEquals(id, complete[1]);
        assertArrayEquals("level two".getBytes(), Files.readAllBytes(Paths.get((String) complete[2])));

        // The up-to-date check is expected to return the same id the update got, and to answer
        // true at index 2.
        assertEquals(id, dlc.DlcFileUpToDate("level2.dat"));
        await(() -> Natives.count("OnDlcIsFileUpToDate") == 1);
        assertEquals(true, Natives.last("OnDlcIsFileUpToDate")[2]);
    }

    @Test
    public void startsOverAfterABadCopyOnTheFirstServer() throws Exception {
        startWithTheList();
        // an earlier update left part of the file; the first server has another file
        Files.write(Paths.get(dlc.GetPathToDlcFolder(), "level2.dat.tmp"), "level".getBytes());
        Files.write(new File(folder.newFolder("bad", "dlc"), "level2.dat").toPath(), "level 2, changed".getBytes());
        // The bad server comes first; the expected bytes come only from the second, so the
        // leftover .tmp part and the first server's copy must both be dropped.
        dlc.servers = new String[]{dlc.servers[0] + "bad/", dlc.servers[0]};
        dlc.UpdateDlcFile("level2.dat", false);
        // Waiting on either outcome ends the wait on failure too, so the test fails on the
        // assertion instead of hanging.
        await(() -> Natives.count("OnDlcFileUpdateComplete") + Natives.count("OnDlcFileUpdateFailed") == 1);
        assertArrayEquals("level two".getBytes(), Files.readAllBytes(Paths.get((String) Natives.last("OnDlcFileUpdateComplete")[2])));
    }

    @Test
    public void downloadsToTheInternalFolderWithoutExternalStorage() throws Exception {
        // Even with external storage reported as "unknown", the update is expected to complete.
        ShadowEnvironment.setExternalStorageState("unknown");
        startWithTheList();
        dlc.UpdateDlcFile("level2.dat", false);
        await(() -> Natives.count("OnDlcFileUpdateComplete") + Natives.count("OnDlcFileUpdateFailed") == 1);
        assertEquals(1, Natives.count("OnDlcFileUpdateComplete"));
    }

    @Test
    public void failsOnAFileWhoseHashDiffers() throws Exception {
        startWithTheList();
        // The served file changes after the list arrived, so the download no longer matches what
        // the list described.
        Files.write(file.toPath(), "level 2, changed".getBytes());
        int id = dlc.UpdateDlcFile("level2.dat", false);
        await(() -> Natives.count("OnDlcFileUpdateFailed") == 1);
        assertArrayEquals(new Object[]{"OnDlcFileUpdateFailed", id, DLC.EDlcError.UNKNOWN}, Natives.last("OnDlcFileUpdateFailed"));
        // A failed update leaves no file of that name in the DLC folder.
        assertFalse(new File(dlc.GetPathToDlcFolder(), "level2.dat").exists());
    }

    @Test
    public void cancelsAnUpdate() throws Exception {
        startWithTheList();
        // the communicator's four workers are busy, so the update waits for them
        CountDownLatch busy = busyWorkers();
        int id = dlc.UpdateDlcFile("level2.dat", false);
        // The cancel comes before countDown frees a worker, so the update is canceled while still
        // queued and never completes.
        dlc.CancelDlcUpdate(id);
        busy.countDown();
        await(() -> Natives.count("OnDlcFileUpdateCanceled") == 1);
        assertEquals(0, Natives.count("OnDlcFileUpdateComplete"));
    }
}
