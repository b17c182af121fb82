/*
 * Robolectric tests that call BGameService's static entry points under an AppActivity, with
 * ShadowBGameService capturing the callbacks as strings. Sign-in, screens and results run through
 * GoogleSignIn accounts, started activities and receiveResult, and idle flushes the main-looper
 * tasks that deliver answers. Achievement and engine calls are checked through the log lines they
 * write. Each test first calls initGameServiceGooglePlay and builds a fresh activity.
 */
package com.pelbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obvovel.gcs.TestServer;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBGameService.class)
public class BGameServiceTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        BGameService.initGameServiceGooglePlay();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        // Runs every main-looper task due now without moving the clock, so posted completions
        // deliver their callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        // Only messages for the tag, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private void signIn() {
        // Adding an account first lets authentificatePlayer finish without starting the sign-in
        // screen.
        GoogleSignIn.addAccount(activity, new GoogleSignInAccount("player-7", "token"));
        BGameService.authentificatePlayer();
        idle();
    }

    @Test
    public void signInWithoutAccountEndsCanceledThroughTheSignInScreen() {
        BGameService.authentificatePlayer();
        idle();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // 9001 is the sign-in screen's request code. The canceled answer gives "false|||canceled":
        // empty player id and token, and "canceled" as the error. Empty fields show empty strings
        // were passed, since null would print "null".
        assertEquals(9001, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("false|||canceled", ShadowBGameService.authRespond);
    }

    @Test
    public void signInWithAccountRespondsPlayerId() {
        signIn();
        // Player id only: the token and error fields are empty, although the account was built
        // with "token".
        assertEquals("true|player-7||", ShadowBGameService.authRespond);
    }

    @Test
    public void playerLoginViewSignsInThroughTheScreensAnswer() {
        GoogleSignIn.addAccount(activity, new GoogleSignInAccount("player-7", "token"));
        BGameService.showPlayerLoginView();
        // Opening the login view clears the existing sign-in before the screen is started.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // the sign-in screen's answer is the account its intent carries
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
        // The account from the screen's answer is delivered through a posted task, hence the idle.
        idle();
        assertEquals("true|player-7||", ShadowBGameService.authRespond);

        // the app is now signed in: the next sign-in is silent, with no screen
        ShadowBGameService.authRespond = null;
        BGameService.authentificatePlayer();
        idle();
        assertEquals("true|player-7||", ShadowBGameService.authRespond);
        // A signed-in app authenticates without starting any screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void stopSignsThePlayerOut() {
        signIn();
        ShadowBGameService.authRespond = null;
        // Pausing and stopping the activity signs out without sending any auth callback.
        controller.pause().stop();
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertNull(ShadowBGameService.authRespond);
    }

    @Test
    public void achievementsUnlockAtFullAndIncrementBelow() {
        signIn();
        // A percentage of 100 unlocks the achievement; anything below, even 99.5, increments it by
        // the given step instead.
        BGameService.postAchievement("a1", 100f, 1);
        BGameService.postAchievement("a2", 99.5f, 3);
        assertEquals(List.of("unlock a1 for player-7", "increment a2 by 3 for player-7"), logs("Games"));
    }

    @Test
    public void showAchievementsViewStartsTheAchievementsScreen() {
        signIn();
        BGameService.showAchievementsView();
        idle();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("games.achievements.SCREEN", screen.intent.getAction());
        // One achievements screen, with request code 0, and no second start.
        assertEquals(0, screen.requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY) // main-thread tasks run at once, so the intent task is done
    public void achievementsScreenFromACompletedTaskStartsOnce() {
        // The loop below drains the screens sign-in started, so only the achievements screen is
        // left to check.
        signIn();
        while (shadowOf(activity).getNextStartedActivityForResult() != null);
        BGameService.showAchievementsView();
        assertEquals("games.achievements.SCREEN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void checkAppVersionsReadsTheStorePage() throws Exception {
        try (TestServer server = new TestServer()) {
            // The version sits in a nested span after "Current Version". The later "5.0" after
            // "Requires Android" must not be taken for it.
            server.files.put("/store", ("<div class=\"BgcNfc\">Current Version</div><span class=\"htlgb\">\n"
                    + "<span class=\"htlgb\">2.4.0</span></span><div class=\"hAyfc\">Requires Android</div>"
                    + "<span class=\"htlgb\">5.0</span>").getBytes(StandardCharsets.UTF_8));
            BGameService.checkAppVersions(server.url("/store"));
        }
        // Checked after the server closed with no idle, so the callback (store version|app
        // version) arrives before checkAppVersions returns.
        assertEquals("2.4.0|2.3.2", ShadowBGameService.checkAppVersionsCallback);
    }

    @Test
    public void pushesAndPlayerIdReachTheEngine() {
        ShadowLog.clear();
        BGameService.sendLocalPush("come back", 3);
        BGameService.sendNotificationPush("gift", 4);
        BGameService.cancelAllLocalPushes();
        BGameService.cancelAllNotificationPushes();
        BGameService.setPlayerIdForFirebase("player-7");
        // Notification pushes are logged with the local-push names too, and the delays 3 and 4
        // print as 3.0 and 4.0.
        assertEquals(List.of("notifySendLocalPush come back 3.0", "notifySendLocalPush gift 4.0",
                "notifyCancelAllLocalPushes", "notifyCancelAllLocalPushes", "setPlayerIdForFirebase player-7"),
                logs("Cocos2dxActivity"));
    }

    @Test
    public void deviceInfo() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        // The manufacturer is capitalized and put in front of the model, but not doubled when the
        // model already starts with it: both cases give "Acme X1".
        assertEquals("Acme X1", BGameService.getDeviceType());
        ShadowBuild.setModel("acme X1");
        assertEquals("Acme X1", BGameService.getDeviceType());
        ShadowBuild.setVersionRelease("14");
        assertEquals("14", BGameService.getOSVersion());
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        try {
            // GMT-03:30 is -3.5 hours; the answer -3 shows the fraction is cut toward zero, not
            // floored to -4.
            assertEquals(-3, BGameService.getLocalTimeZoneOffsetFromGMT());
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
