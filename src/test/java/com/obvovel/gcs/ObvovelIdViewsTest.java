/*
 * Runs Robolectric tests of ObvovelIdViews on a game activity in landscape, with ShadowGcsUtils
 * and ShadowObvovelIdViews as shadows. start builds the game and calls init. Each test then calls
 * a static show method, which asks Android for an activity, and open builds that activity from the
 * requested intent. The tests drive the page's JavaScript bridge, the replies the page receives
 * and the Google and Facebook logins. They match the game calls recorded in ShadowGcsUtils.calls.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGcsUtils.class, ShadowObvovelIdViews.class}, qualifiers = "land")
public class ObvovelIdViewsTest {
    private ActivityController<AppActivity> game;
    private ActivityController<ObvovelIdViews> views;

    @Before
    public void start() {
        Utils.OnDestroy();
        ShadowGcsUtils.calls.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup();
        // init has to run before any showView or showServiceLogin call, since those start the
        // activity from the game.
        ObvovelIdViews.init(game.get(), "client-id");
    }

    @After
    public void stop() {
        // stop pauses views, so every test must call open to set it.
        views.pause().stop().destroy();
        game.pause().stop().destroy();
    }

    /** Starts the activity the last call asked Android for. */
    private ObvovelIdViews open() {
        // getNextStartedActivity takes the intent of the last start request; open works only after
        // a show call.
        views = Robolectric.buildActivity(ObvovelIdViews.class, shadowOf(game.get()).getNextStartedActivity()).setup();
        return views.get();
    }

    @Test
    public void viewShowsItsPageAndBridgesItToTheGame() throws Exception {
        ObvovelIdViews.showView("verify", true);
        ObvovelIdViews activity = open();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        String url = "https://id.gamestudio.example/assets/Content/html/verify.html";
        // The landscape qualifier gives the loaded URL its orientation=landscape fragment.
        assertEquals(url + "#orientation=landscape", page.getLastLoadedUrl());
        // The page is served through the client's request interception, and its content calls
        // Android.invoke(.
        WebResourceResponse served = page.getWebViewClient().shouldInterceptRequest(web, url);
        assertTrue(new String(served.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Android.invoke("));

        Object bridge = page.getJavascriptInterface("Android");
        for (Method method : bridge.getClass().getMethods()) {
            // The bridge's class need not be public, so each method is made accessible before the
            // reflective calls below.
            method.setAccessible(true);
        }
        // invoke passes action, id and args on to the game as "nativeInvoke verify 1" followed by
        // the args JSON.
        bridge.getClass().getMethod("invoke", String.class).invoke(bridge, "{\"action\":\"verify\",\"id\":\"1\",\"args\":{\"email\":\"a@b.c\"}}");
        bridge.getClass().getMethod("open", String.class).invoke(bridge, "default_screen");
        bridge.getClass().getMethod("copyToClipboard", String.class, String.class).invoke(bridge, "email", "a@b.c");
        assertEquals("a@b.c", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // A reply is sent as [id, null, result], an error reply as [id, error] and a finish as
        // [id], each spread into a call on the page's receiver.
        ObvovelIdViews.javascriptReply("1", "{\"sent\":true}");
        assertEquals("window.NidUiNativeReceiver.invokeReply(...[\"1\",null,{\"sent\":true}])", page.getLastEvaluatedJavascript());
        ObvovelIdViews.javascriptReplyError("1", "{\"code\":3}");
        assertEquals("window.NidUiNativeReceiver.invokeReply(...[\"1\",{\"code\":3}])", page.getLastEvaluatedJavascript());
        ObvovelIdViews.javascriptFinish("1");
        assertEquals("window.NidUiNativeReceiver.invokeFinish(...[\"1\"])", page.getLastEvaluatedJavascript());

        // The close action ends the view, and pausing it reports open state false.
        bridge.getClass().getMethod("invoke", String.class).invoke(bridge, "{\"action\":\"close\",\"id\":\"2\",\"args\":{}}");
        views.pause();
        assertEquals(List.of("nativeReportOpenState true", "nativeInvoke verify 1 {\"email\":\"a@b.c\"}", "nativeShowDefault true",
                "nativeReportOpenState false"), ShadowGcsUtils.calls);
    }

    @Test
    public void launchedLoginTakesOtherProvidersAsFacebookAndRunsOnce() {
        // A provider other than google, here "fb", opens the Facebook login screen.
        ObvovelIdViews.showServiceLogin("fb", true);
        assertEquals("facebook.login.SCREEN", shadowOf(open()).getNextStartedActivity().getAction());
        // After recreation no second login screen starts, so the login runs only once.
        views.recreate();
        assertNull(shadowOf(views.get()).getNextStartedActivity());
    }

    @Test
    public void serviceLoginsEndInTheAccountsTokens() throws Exception {
        // Registers the accounts that the Google and Facebook logins hand back.
        GoogleSignIn.addAccount(game.get(), new GoogleSignInAccount("g1", "google-id-token"));
        LoginManager.addAccount(game.get(), "facebook-token");
        ObvovelIdViews.showServiceLogin("google", true);
        ObvovelIdViews activity = open();
        // The Google request is launched asynchronously, so the test polls until it is recorded.
        ShadowGcsUtils.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // the sign-in screens are not here: each answers with what its intent carries
        ShadowActivity.IntentSenderRequest google = shadowOf(activity).getLastIntentSenderRequest();
        // The pending intent's saved intent serves as the Google result data.
        Intent answer = shadowOf(((RoboIntentSender) google.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(activity).callOnActivityResult(google.requestCode, Activity.RESULT_OK, answer);

        // This second login on the open view is started for a result instead of as a new activity.
        ObvovelIdViews.showServiceLogin("facebook", false);
        ShadowActivity.IntentForResult facebook = shadowOf(activity).getNextStartedActivityForResult();
        // The Facebook intent is passed back as its own result data.
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_OK, facebook.intent);
        // containsAll leaves the order of the two logins unchecked.
        assertTrue(ShadowGcsUtils.calls.containsAll(List.of("nativeLoginWithGoogle google-id-token", "nativeLoginWithFacebook facebook-token")));
    }
}
