/*
 * Sets up each run: a Backend on the run's key, a keys file and a temporary folder, with its URL
 * handed to the code through a system property, permissions and an Android id granted on the
 * application, earlier tests' state cleared, and an AppActivity set up that creates the AdSystem.
 * Subclasses build their Communicator with newCommunicator, which also keeps it in a field so
 * stopGame can release it. await is how every test waits: it runs the queued callbacks and the
 * main looper as the game's frames would, until the condition holds or 20 seconds pass.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import com.obvovel.adsystemnative.Natives;

import example.updates.Backend;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A run of the game against the backend stand-in: the stand-in on a free port with the run's keys,
 * AppActivity (which creates the AdSystem), and the Communicator that the C++ side creates with its
 * bridge; Await runs the queued callbacks as the game's frames do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.ShadowCommunicator.class, Natives.ShadowSaves.class, Natives.ShadowFriends.class})
public abstract class BackendTestCase {
    // The key the backend is built with; CommunicatorTest expects a communicator given another key
    // to refuse the answers.
    static final String KEY = "secret";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Backend backend;
    ActivityController<AppActivity> app;
    AdSystem adSystem;
    Communicator communicator;

    @Before
    public void startGame() throws Exception {
        // Natives.calls is shared across tests, so it is emptied before each one.
        Natives.calls.clear();
        backend = new Backend(KEY, new File("src/test/resources/backend/keys.json"), folder.getRoot());
        // Set before the activity and any communicator exist, since they are expected to read the
        // backend's URL from it.
        System.setProperty("adsystem.backend.url", backend.getUrl());

        // the player allowed what the ad system asks for; the device has an id
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // android-1 is the device id CommunicatorTest expects the communicator to take up.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // a new process: no permission request or provider of an earlier test is left
        Field request = Class.forName("com.obvovel.adsystem.AdSystem$PermissionRequest").getDeclaredField("reqInstance");
        request.setAccessible(true);
        request.set(null, null);
        Provider.ClearInstances();

        // Setting up the activity creates the AdSystem that GetInstance returns.
        app = Robolectric.buildActivity(AppActivity.class).setup();
        adSystem = AdSystem.GetInstance();
    }

    @After
    public void stopGame() {
        // Only tests that built a communicator have one to release.
        if (communicator != null)
            communicator.Release();
        backend.stop();
    }

    Communicator newCommunicator(String key) {
        Map<Integer, Object> parameters = new HashMap<>();
        parameters.put(Parameters.EKey.COMMUNICATOR_APP_ID, "murderisland");
        parameters.put(Parameters.EKey.COMMUNICATOR_SECRET_KEY, key);
        parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, "en");
        // The ALL log level is expected to make the modules write the lines that tests match with
        // logged.
        parameters.put(Parameters.EKey.ADSYSTEM_LOG_LEVEL, Parameters.ELogLevels.ALL.asInt());
        // Kept in the field as well as returned, so stopGame can release it and tests can share
        // it.
        return communicator = new Communicator(Natives.newCommunicator(), parameters);
    }

    // keeps the communicator's four workers busy until the latch is counted down
    CountDownLatch busyWorkers() {
        CountDownLatch busy = new CountDownLatch(1);
        // Four tasks block on the same latch; a single countDown frees them all.
        for (int i = 0; i < 4; ++i)
            communicator.PushTask(() -> { try { busy.await(); } catch (InterruptedException e) { } }, 0);
        return busy;
    }

    void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Callbacks queued by worker threads run only here, on the test's thread; idling the
            // main looper runs posted UI work, and the short sleep gives the workers time.
            adSystem.ExecuteCallbacks();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
