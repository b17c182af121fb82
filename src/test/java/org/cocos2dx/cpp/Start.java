/*
 * Starts a local Backend, points the ad system at it, grants the permissions the ad system asks
 * for and launches AppActivity. It then makes, in order, the Java calls the game's C++ side makes
 * at start (game services, push notifications, butils queries, billing, and the ad communicator
 * with its three modules) and prints what they answer. main runs the class through JUnitCore, so
 * the run's outcome becomes the exit code.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import butils.BUtilsAndroid;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Events;
import com.obvovel.adsystem.Module;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystemnative.Natives;
import com.obvovel.gcs.NotificationsUtils;
import com.obvovel.gcs.Utils;
import com.pelbelix.BGameService;
import com.welrivex.BIAP;

import example.updates.Backend;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game's launcher activity in Robolectric, the Android host here, and prints the app's
 * log. Not a test: README's start command runs it (mvn -q test-compile exec:exec@start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // This is set before anything logs, so the activity's and the SDKs' startup lines reach
        // stdout too and are not held only in ShadowLog.
        ShadowLog.stream = System.out;
        // the backend stand-in, and the setting that points the ad system at it
        Backend backend = new Backend("start-key", new File("src/test/resources/backend/keys.json"), new File("src/test/resources/backend"));
        System.setProperty("adsystem.backend.url", backend.getUrl());
        // the player allows what the ad system asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup takes the activity through create, start, resume and visible, so every call below
        // runs against a live activity.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // what the game's C++ side does once the engine runs
        BGameService.initGameServiceGooglePlay();
        // what the game's C++ side does at start for gcs: stored notification actions, the push token
        Utils.CheckPushNotificationActions();
        NotificationsUtils.RegisterForPushNotifications();
        // Runs the main-looper tasks that fall due within the next 100 ms, so callbacks these
        // calls posted to the main thread have run before the lines printed next.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.out.println("started " + controller.get().getClass().getName());
        // what the game asks butils at start
        System.out.println("device " + BUtilsAndroid.getDeviceBrand() + " " + BUtilsAndroid.getDeviceName()
                + ", phone " + BUtilsAndroid.androidIsPhoneDevice() + ", " + BUtilsAndroid.getDiagonalInInches() + " in");
        // What the C++ side does at start for purchases; the game's Play key is not here, and an
        // empty key verifies no purchase.
        BIAP.iniPurchaseServiceGooglePlay("");
        BIAP.initialize();
        // Runs the main-looper tasks that are due now, so whatever the billing setup posted to the
        // main thread is done before the ad system starts.
        ShadowLooper.idleMainLooper();

        // the C++ side's start: the communicator with its bridge, started, and its first refresh
        Map<Integer, Object> parameters = new HashMap<>();
        parameters.put(Parameters.EKey.COMMUNICATOR_APP_ID, "murderisland");
        parameters.put(Parameters.EKey.COMMUNICATOR_SECRET_KEY, "start-key");
        parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, "en");
        parameters.put(Parameters.EKey.ADSYSTEM_LOG_LEVEL, Parameters.ELogLevels.ALL.asInt());
        Communicator communicator = new Communicator(Natives.newCommunicator(), parameters);
        // and its ad modules, with AdMob for banners and video and Adjust for events
        parameters.put(Parameters.EKey.ADMOB_FLAGS, Parameters.EModule.BANNERS | Parameters.EModule.VIDEO);
        parameters.put(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID, "banner-unit");
        parameters.put(Parameters.EKey.ADJUST_FLAGS, Parameters.EModule.EVENTS);
        parameters.put(Parameters.EKey.ADJUST_APP_TOKEN, "app-token");
        Module[] modules = { new Banners(communicator, null, parameters), new Video(communicator, Natives.newVideo(), parameters), new Events(communicator, parameters) };
        communicator.Start();
        // Waits for the first backend response with up to 1000 rounds of running the ad system's
        // queued callbacks and sleeping 10 ms, about 10 s in all; if no response comes, the line
        // below prints null and the run goes on.
        for (int i = 0; i < 1000 && communicator.GetLastResponse() == null; ++i) {
            AdSystem.GetInstance().ExecuteCallbacks();
            Thread.sleep(10);
        }
        System.out.println("backend refresh: " + communicator.GetLastResponse());
        for (Module module : modules)
            System.out.println("ad module: " + module.GetName());
        // The communicator is released before the backend is stopped, and the activity is taken
        // down only after both.
        communicator.Release();
        backend.stop();

        controller.pause().stop().destroy();
    }

    public static void main(String[] args) {
        // Lets exec:exec@start run the class as a plain program: each failure prints its stack
        // trace, and the exit status is 0 only when the run passed.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
