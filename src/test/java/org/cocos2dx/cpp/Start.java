package org.cocos2dx.cpp;

import butils.BUtilsAndroid;
import com.pelbelix.BGameService;
import com.welrivex.BIAP;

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
        // what the game's C++ side does once the engine runs
        BGameService.initGameServiceGooglePlay();
        System.out.println("started " + controller.get().getClass().getName());
        // what the game asks butils at start
        System.out.println("device " + BUtilsAndroid.getDeviceBrand() + " " + BUtilsAndroid.getDeviceName()
                + ", phone " + BUtilsAndroid.androidIsPhoneDevice() + ", " + BUtilsAndroid.getDiagonalInInches() + " in");
        // What the C++ side does at start for purchases; the game's Play key is not here, and an
        // empty key verifies no purchase.
        BIAP.iniPurchaseServiceGooglePlay("");
        BIAP.initialize();
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
