package org.cocos2dx.cpp;

import com.obvovel.gcs.NotificationsUtils;
import com.obvovel.gcs.Utils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // what the game's C++ side does at start for gcs: stored notification actions, the push token
        Utils.CheckPushNotificationActions();
        NotificationsUtils.RegisterForPushNotifications();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.out.println("started " + controller.get().getClass().getName());
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
