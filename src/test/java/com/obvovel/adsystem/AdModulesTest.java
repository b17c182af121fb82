/*
 * Drives each ad module (Banners, Video, Events, Interstitials, Offerwalls, ObvovelInterstitial
 * and ObvovelOfferwall) on top of BackendTestCase's running activity and backend. Most tests build
 * their module with newCommunicator and adParameters, then call startAndRefresh so the first
 * server response has arrived before they act. Results are read in three ways: listener and bridge
 * calls recorded in Natives (counted, matched by last argument with heard, or taken in order), log
 * lines under a tag filtered by logged, and the requests the backend recorded. OtherBanners and
 * OtherInterstitials are registered under an EProviders id before a module is built, which lets a
 * test add a second provider whose loads it reports itself. Every asynchronous outcome is polled
 * with await, which also runs queued callbacks and idles the main looper.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdView;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EModule;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.modulesservices.IBannersService;
import com.obvovel.adsystem.modulesservices.IInterstitialsService;
import com.obvovel.adsystemnative.Natives;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad modules as the C++ side creates them, with AdMob and Adjust (their SDKs' stand-ins) and
 * the backend stand-in serving the run's keys (its banner and video providers, ad units, event
 * tokens, interstitial and apps wall).
 */
@Config(shadows = Natives.ShadowVideo.class)
public class AdModulesTest extends BackendTestCase {
    /**
     * Layout packed as promo/ad.json into promo.zip by obvovelInterstitialShowsTheServersAds: a
     * full-size back.png sprite, a sprite whose broken.png will not decode, the localized "title"
     * text that the test later finds by its English value, and a Close button whose idle and click
     * sprites differ only in red.
     */
    static final String AD_JSON = """
        {"Localizations": ["en"], "Dictionary": {"en": {"title": "A new case"}}, "Elements": [
          {"Type": "Sprite", "Width": 1, "Height": 1, "Image": "back.png", "Color": {"A": 255}},
          {"Type": "Sprite", "Width": 1, "Height": 1, "Image": "broken.png", "Color": {"A": 255}},
          {"Type": "Text", "Y": 0.1, "Width": 1, "Height": 0.2, "Size": 0.05, "Value": "title", "Font": {"File": "title.ttf"}, "Color": {"A": 255}},
          {"Type": "Button", "Command": "Close", "HitBox": {"X": 0.8, "Width": 0.2, "Height": 0.2},
           "Idle": {"Type": "Sprite", "X": 0.8, "Width": 0.2, "Height": 0.2, "Color": {"R": 128, "A": 255}},
           "Click": {"Type": "Sprite", "X": 0.8, "Width": 0.2, "Height": 0.2, "Color": {"R": 255, "A": 255}}}]}""";

    // The parameters the game gives its modules: AdMob for banners and video, Adjust for events.
    static Map<Integer, Object> adParameters() {
        // A new map on each call, so a test can add its own providers' flags without affecting
        // other tests.
        Map<Integer, Object> parameters = new HashMap<>();
        // Flags are bit masks of EModule values, so AdMob gets both the banners and the video
        // module while EProviders.ADJUST gets only events.
        parameters.put(EKey.ADMOB_FLAGS, EModule.BANNERS | EModule.VIDEO);
        parameters.put(EKey.ADMOB_BANNERS_AD_UNIT_ID, "banner-unit");
        parameters.put(EKey.ADJUST_FLAGS, EModule.EVENTS);
        parameters.put(EKey.ADJUST_APP_TOKEN, "app-token");
        // The interstitial languages and the offerwall market;
        // obvovelOfferwallListsTheServersGames checks that "google" reaches the backend's appsWall
        // request.
        parameters.put(EKey.NORDCURRENTINTERSTITIALS_LANGUAGES, "en");
        parameters.put(EKey.NORDCURRENTOFFERWALL_MARKET_ID, "google");
        return parameters;
    }

    /**
     * Starts the communicator and blocks until exactly one ResponseReceived call has been
     * recorded, which is the first server answer the modules build on.
     */
    void startAndRefresh() throws InterruptedException {
        communicator.Start();
        await(() -> Natives.count("ResponseReceived") == 1);
    }

    static boolean heard(String name, Object argument) {
        // Compares with the last element of each recorded call, which for a listener call such as
        // OnBannersLoaded(provider) is the provider or category reported; a call recorded with no
        // arguments has its name as the last element.
        return Natives.all(name).stream().anyMatch(call -> call[call.length - 1].equals(argument));
    }

    static List<String> logged(String tag, String start) {
        // Keeps, in log order, only this tag's captured messages that begin with the prefix; tests
        // assert on both the count and the exact text, so they depend on the wording the modules
        // log.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(start))
                lines.add(item.msg);
        return lines;
    }

    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 2 bitmap saved as PNG; obvovelInterstitialShowsTheServersAds later expects
        // RequestImageBitmap to report width 4 and height 2 for it.
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void bannersShowAdMobsViewInTheBannersLayout() throws Exception {
        // adParameters gives the banners module flag only to AdMob, so its AdView is expected as
        // the layout's first and only child.
        Banners banners = new Banners(newCommunicator(KEY), Natives.listener(Banners.IBanners.class), adParameters());
        startAndRefresh();
        LinearLayout layout = adSystem.GetBannersLayout();
        View adView = layout.getChildAt(0);
        assertTrue(adView instanceof AdView);
        // The view is in place but the layout stays hidden until Show is called.
        assertEquals(View.GONE, layout.getVisibility());
        // the banner loads as the provider is made, not only at a refresh
        await(() -> heard("OnBannersLoaded", EProviders.ADMOB));
        // Exactly one banner load is logged before Show, so the load that produced OnBannersLoaded
        // came from creating the provider.
        assertEquals(1, logged("MobileAds", "banner load").size());

        banners.Show();
        // Show leads to a second OnBannersLoaded; the count is awaited rather than heard, which
        // would already match the first one.
        await(() -> Natives.count("OnBannersLoaded") == 2);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.VISIBLE, adView.getVisibility());
        // A click on the AdView must come back to the listener as OnBannersOpen with
        // EProviders.ADMOB.
        adView.performClick();
        await(() -> heard("OnBannersOpen", EProviders.ADMOB));

        banners.Hide();
        // Idling the looper runs whatever Hide posted to the main thread before the visibility of
        // the layout and the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(View.GONE, adView.getVisibility());

        // in test mode, the next refresh reports the providers: AdMob with the manifest's app id
        app.pause().stop().restart().resume();
        // Going to the background and back makes the communicator refresh, so a second
        // ResponseReceived is awaited; index 1 of the ss requests is that refresh, the one
        // expected to carry the providers block.
        await(() -> Natives.count("ResponseReceived") == 2);
        JSONObject admob = backend.requests("ss").get(1).getJSONObject("providers").getJSONObject("AdMob");
        assertEquals("ca-app-pub-0000000000000000~0000000000", admob.getString("App ID"));
    }

    // A second banners provider, as the optional Vungle one would be, whose banner is always there.
    static class OtherBanners extends Provider implements IBannersService {
        /**
         * Built as the provider is made, so AdSystem's activity must already exist; BannersGetView
         * returns this same view every time.
         */
        final View view = new View(AdSystem.GetInstance().GetActivity());
        /**
         * Set by BannersAddListener and used by BannersRefresh, so the module has to add its
         * listener before it refreshes this provider.
         */
        Banners.IBanners listener;

        OtherBanners() {
            // The name handed to Provider; bannersFollowTheServersProviderOrder depends on the
            // server listing this name ahead of AdMob.
            super("Vungle");
        }

        @Override protected void OnDeviceIdGenerated(String deviceId) {}
        @Override protected JSONObject GetParameters(JSONObject json) { return Utils.JSONEmptyIfNull(json); }
        @Override public void BannersShow() {}
        @Override public void BannersHide() {}
        /**
         * Every refresh is reported as a load for EProviders.VUNGLE, which is how the test sees
         * that this provider was refreshed.
         */
        @Override public void BannersRefresh() { listener.OnBannersLoaded(EProviders.VUNGLE); }
        /**
         * Always available, so only the order of providers decides whose banner is shown.
         */
        @Override public boolean BannersAvailable() { return true; }
        @Override public View BannersGetView() { return view; }
        @Override public void BannersAddListener(Banners.IBanners listener) { this.listener = listener; }
        @Override public void BannersRemoveListener(Banners.IBanners listener) {}
    }

    @Test
    public void bannersFollowTheServersProviderOrder() throws Exception {
        // Registered before Banners is built, so the module can create the provider for
        // EProviders.VUNGLE; the factory makes a new OtherBanners on each call.
        Provider.Register(EProviders.VUNGLE.asInt(), (parameters, base) -> new OtherBanners());
        Map<Integer, Object> parameters = adParameters();
        // Gives the registered provider the banners module flag, as AdMob has it in adParameters.
        parameters.put(EKey.VUNGLE_FLAGS, EModule.BANNERS);
        Banners banners = new Banners(newCommunicator(KEY), Natives.listener(Banners.IBanners.class), parameters);
        startAndRefresh();
        LinearLayout layout = adSystem.GetBannersLayout();

        // both have a banner, and the server lists Vungle first
        banners.Show();
        // Both providers must have reported a load before visibility is checked.
        await(() -> heard("OnBannersLoaded", EProviders.ADMOB) && heard("OnBannersLoaded", EProviders.VUNGLE));
        // Every AdView must be GONE and every other child VISIBLE: with both banners available,
        // only the provider first in the server's order is shown.
        for (int i = 0; i < layout.getChildCount(); ++i)
            assertEquals(layout.getChildAt(i) instanceof AdView ? View.GONE : View.VISIBLE, layout.getChildAt(i).getVisibility());
        banners.Hide();
    }

    @Test
    public void videoShowsAdMobsAdsByCategory() throws Exception {
        // The video bridge's calls are recorded in Natives.calls like the listeners' calls, named
        // VideoLoad, VideoOpen and so on.
        Video.IVideo bridge = Natives.newVideo();
        // Events is not called directly here; it is built so that the reward and impressions the
        // video module passes on show up in the Adjust log.
        Events events = new Events(newCommunicator(KEY), adParameters());
        // Reuses the communicator made for Events instead of calling newCommunicator again, so one
        // communicator serves both modules and startAndRefresh starts it once.
        Video video = new Video(communicator, bridge, adParameters());
        startAndRefresh();

        adSystem.SetPlayerId("player-1");
        video.Load("rewarded");
        video.Load("interstitial");
        // One VideoLoad is reported per category; both must have loaded before either is shown.
        await(() -> Natives.count("VideoLoad") == 2);
        assertTrue(video.IsAvailable("rewarded"));
        assertTrue(video.IsAvailable("interstitial"));
        // Currency and amount are read from the module rather than fixed, and the expected
        // VideoReward call is built from them with the amount cast to int, as the bridge records
        // it.
        String currency = video.GetRewardCurrency("rewarded");
        float amount = video.GetRewardAmount("rewarded");

        video.Show("rewarded");
        // Shows run one at a time: the interstitial is only shown after the rewarded ad's
        // VideoClose.
        await(() -> Natives.count("VideoClose") == 1);
        video.Show("interstitial");
        await(() -> Natives.count("VideoClose") == 2);
        List<String> calls = new ArrayList<>();
        // Collects, in the order they were made, all Video bridge calls except loads, so the
        // assertion checks the whole open, reward, close sequence; only the rewarded category
        // produces VideoReward.
        for (Object[] call : Natives.calls)
            if (call[0].toString().startsWith("Video") && !call[0].equals("VideoLoad"))
                calls.add(Arrays.toString(call));
        assertEquals(Arrays.asList("[VideoOpen, rewarded]", "[VideoReward, " + currency + ", " + (int) amount + ", rewarded]",
                "[VideoClose, rewarded]", "[VideoOpen, interstitial]", "[VideoClose, interstitial]"), calls);
        // A shown ad is used up: the rewarded category is not available again until it is loaded
        // again.
        assertFalse(video.IsAvailable("rewarded"));

        // the reward and both impressions also went to Adjust as events
        assertEquals(1, logged("Adjust", "trackEvent token reward-token").size());
        // One impression per shown ad; the second, from the interstitial category, carries
        // adFormat=Interstitial.
        List<String> impressions = logged("Adjust", "trackEvent token impression-token");
        assertEquals(2, impressions.size());
        assertTrue(impressions.get(1).contains("adFormat=Interstitial"));
    }

    @Test
    public void aCategoryFallsBackToItsNextUnit() throws Exception {
        Video.IVideo bridge = Natives.newVideo();
        Video video = new Video(newCommunicator(KEY), bridge, adParameters());
        startAndRefresh();

        adSystem.SetPlayerId("player-1");
        // bonus is expected to load; broken has no unit that loads.
        video.Load("bonus");
        video.Load("broken");
        // Waits on the sum because one outcome is reported as VideoLoad and the other as
        // VideoLoadFailed.
        await(() -> Natives.count("VideoLoad") + Natives.count("VideoLoadFailed") == 2);
        assertTrue(heard("VideoLoad", "bonus"));
        assertTrue(heard("VideoLoadFailed", "broken"));
        assertTrue(video.IsAvailable("bonus"));
        // The bonus category's load is logged once, for bonus-unit, the unit it ends up loading
        // from.
        assertEquals(1, logged("MobileAds", "rewarded load bonus-unit").size());
    }

    @Test
    public void consentReachesAdMobAndItsRequests() throws Exception {
        // The static field survives from one test to the next, so it is reset; null tells "never
        // passed on" apart from an explicit false.
        AppLovinPrivacySettings.consent = null;
        Video.IVideo bridge = Natives.newVideo();
        Video video = new Video(newCommunicator(KEY), bridge, adParameters());
        startAndRefresh();
        // Before any consent is given, the first refresh has already passed false on rather than
        // leaving the field null.
        assertEquals(false, AppLovinPrivacySettings.consent);

        adSystem.SetPlayerId("player-1");
        video.Load("rewarded");
        await(() -> Natives.count("VideoLoad") == 1);
        video.Show("rewarded");
        await(() -> Natives.count("VideoClose") == 1);

        // Granting consent is passed on at once, without waiting for another refresh.
        adSystem.GetPrivacy().SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        assertEquals(true, AppLovinPrivacySettings.consent);
        video.Load("rewarded");
        await(() -> Natives.count("VideoLoad") == 2);
        // The request made before consent carries npa=1 as an AdMobAdapter extra and the one after
        // it carries none; the log line shows each request's content.
        assertEquals(Arrays.asList("rewarded load rewarded-unit AdRequest{AdMobAdapter: npa=1}", "rewarded load rewarded-unit AdRequest{}"),
                logged("MobileAds", "rewarded load"));
    }

    @Test
    public void eventsReachAdjustWithTheServersTokens() throws Exception {
        // SendEvent takes the provider as the int value of EProviders.ADJUST.
        int adjust = EProviders.ADJUST.asInt();
        Events events = new Events(newCommunicator(KEY), adParameters());
        startAndRefresh();

        // The event name is looked up against the backend's tokens, here expected to give
        // level-token; an event without a purchase is logged with revenue null.
        events.SendEvent("Level", adjust);
        Map<String, String> purchase = new HashMap<>();
        // The price is in micros: 1990000 / 1000000 = 1.99, logged with EUR, and the order id
        // GPA.1 is taken from the transaction JSON.
        purchase.put("product", "{\"price_amount_micros\": 1990000, \"price_currency_code\": \"EUR\"}");
        purchase.put("transaction", "{\"orderId\": \"GPA.1\", \"productId\": \"gems\"}");
        events.SendEvent(adjust, "Purchase", purchase, null);
        // Session parameters get their own log line and are not counted among the tracked events.
        events.SetSessionParameter(adjust, "chapter", "2");

        List<String> tracked = logged("Adjust", "trackEvent");
        assertEquals(2, tracked.size());
        assertTrue(tracked.get(0).startsWith("trackEvent token level-token, revenue null"));
        assertTrue(tracked.get(1).startsWith("trackEvent token purchase-token, revenue 1.99 EUR, order id GPA.1"));
        assertEquals(1, logged("Adjust", "addSessionCallbackParameter chapter=2").size());
    }

    @Test
    public void eventsWithoutATokenAreDropped() throws Exception {
        int adjust = EProviders.ADJUST.asInt();
        Events events = new Events(newCommunicator(KEY), adParameters());
        startAndRefresh();

        // Names the test expects to have no usable token in the server's answer; whichever
        // SendEvent form is used, no trackEvent line may be logged.
        events.SendEvent("Unknown", adjust);
        events.SendEvent("Blank", adjust);
        events.SendEvent(adjust, "Unknown", new HashMap<>(), null);
        assertTrue(logged("Adjust", "trackEvent").isEmpty());
    }

    // An inter-banner provider, as the optional Amazon or Vungle one would be, that the test tells when it has loaded.
    static class OtherInterstitials extends Provider implements IInterstitialsService {
        /**
         * Set by InterstitialAddListener; the test calls its completion and failure methods itself
         * to say when this provider has loaded.
         */
        Interstitials.IInterstitials listener;

        /**
         * The name is given per instance, so one class serves as both extra providers in
         * interstitialsShowOnlyWhatTheirProviderLoaded.
         */
        OtherInterstitials(String name) {
            super(name);
        }

        @Override protected void OnDeviceIdGenerated(String deviceId) {}
        @Override protected JSONObject GetParameters(JSONObject json) { return Utils.JSONEmptyIfNull(json); }
        /**
         * Loading and showing do nothing here; only the listener calls the test makes decide what
         * the module counts as loaded.
         */
        @Override public void InterstitialLoad() {}
        @Override public void InterstitialShow() {}
        @Override public void InterstitialAddListener(Interstitials.IInterstitials listener) { this.listener = listener; }
        @Override public void InterstitialRemoveListener(Interstitials.IInterstitials listener) {}
    }

    @Test
    public void interstitialsShowOnlyWhatTheirProviderLoaded() throws Exception {
        // The factories hand back these same instances, so the test can reach the listener each
        // one was given by the module.
        OtherInterstitials amazon = new OtherInterstitials("Amazon"), vungle = new OtherInterstitials("Vungle");
        Provider.Register(EProviders.AMAZON.asInt(), (parameters, base) -> amazon);
        Provider.Register(EProviders.VUNGLE.asInt(), (parameters, base) -> vungle);
        Map<Integer, Object> parameters = adParameters();
        parameters.put(EKey.AMAZON_FLAGS, EModule.INTERSTITIALS);
        parameters.put(EKey.VUNGLE_FLAGS, EModule.INTERSTITIALS);
        // The communicator is never started: each server answer is passed straight to Refresh.
        Interstitials interstitials = new Interstitials(newCommunicator(KEY), Natives.listener(Interstitials.IInterstitials.class), parameters);

        // the server moves from Amazon to Vungle while Amazon loads; Amazon's load then ends
        interstitials.Refresh(1, new JSONObject().put("Feature", "Amazon"));
        // The second Refresh switches the Feature to the other provider while the first is still
        // loading.
        interstitials.Refresh(2, new JSONObject().put("Feature", "Vungle"));
        // A load completing for a provider the server no longer selects must not let Show succeed.
        amazon.listener.OnInterstitialsLoadCompleted(EProviders.AMAZON);
        assertFalse(interstitials.Show());
        vungle.listener.OnInterstitialsLoadCompleted(EProviders.VUNGLE);
        // A late failure from the old provider must not undo the current provider's completed
        // load, so Show returns true.
        amazon.listener.OnInterstitialsLoadFailed(EProviders.AMAZON);
        assertTrue(interstitials.Show());
    }

    @Test
    public void interstitialsAndOfferwallsShowNothingWithoutTheirProviders() throws Exception {
        // adParameters sets no interstitials or offerwall module flag for any provider, so neither
        // module has one to show.
        Interstitials interstitials = new Interstitials(newCommunicator(KEY), Natives.listener(Interstitials.IInterstitials.class), adParameters());
        Offerwalls offerwalls = new Offerwalls(communicator, Natives.listener(Offerwalls.IOfferwalls.class), adParameters());
        startAndRefresh();

        // Each module is expected to be registered with its communicator under its own name.
        assertSame(interstitials, communicator.GetModule("Interstitials"));
        assertSame(offerwalls, communicator.GetModule("Offerwalls"));
        assertFalse(interstitials.Show());
        assertFalse(offerwalls.Show());
    }

    @Test
    public void obvovelInterstitialShowsTheServersAds() throws Exception {
        // The same PNG is written as ad.png to the folder the backend was given and packed as
        // back.png into the zip.
        byte[] png = png();
        Files.write(new File(folder.getRoot(), "ad.png").toPath(), png);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "promo.zip")))) {
            zip.putNextEntry(new ZipEntry("promo/ad.json"));
            zip.write(AD_JSON.getBytes());
            zip.putNextEntry(new ZipEntry("promo/back.png"));
            zip.write(png);
            zip.putNextEntry(new ZipEntry("promo/broken.png"));
            // Text in place of image data, so broken.png cannot be decoded.
            zip.write("no image".getBytes());
        }
        // an image that cannot be decoded gives null, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Built after the files exist, since the first refresh is expected to fetch both the
        // default ad and the custom package.
        ObvovelInterstitial interstitial = new ObvovelInterstitial(newCommunicator(KEY), Natives.listener(ObvovelInterstitial.IObvovelInterstitial.class), adParameters());
        startAndRefresh();
        // Both the default and the custom ad must have reloaded before anything is shown.
        await(() -> Natives.count("OnObvovelInterstitialReloaded") == 1 && Natives.count("OnObvovelInterstitialCustomReloaded") == 1);
        RelativeLayout root = adSystem.GetRootView();
        // Child count before any show; each shown ad must add exactly one view to the root and
        // each close take it off again.
        int views = root.getChildCount();
        ArrayList<View> found = new ArrayList<>();

        // the default style: the server's text and image with Install and No Thanks
        assertTrue(interstitial.Show());
        await(() -> Natives.count("OnObvovelInterstitialShow") == 1);
        assertEquals(views + 1, root.getChildCount());
        root.findViewsWithText(found, "A new case", View.FIND_VIEWS_WITH_TEXT);
        root.findViewsWithText(found, "No Thanks", View.FIND_VIEWS_WITH_TEXT);
        // found holds the title first and then the No Thanks button, so index 1 is the button; its
        // press is reported both as a button press and as the close reason CLOSE.
        found.get(1).performClick();
        await(() -> heard("OnObvovelInterstitialClose", ObvovelInterstitial.EButton.CLOSE));
        assertTrue(heard("OnObvovelInterstitialButtonPress", ObvovelInterstitial.EButton.CLOSE));
        assertEquals(views, root.getChildCount());
        assertTrue(interstitial.Show());
        await(() -> Natives.count("OnObvovelInterstitialShow") == 2);
        interstitial.Hide();
        // Hide closes with EButton.NONE, as no button was pressed.
        await(() -> heard("OnObvovelInterstitialClose", ObvovelInterstitial.EButton.NONE));
        assertEquals(views, root.getChildCount());
        // hidden before the UI thread puts it on screen; hidden and shown again before it takes it off
        assertTrue(interstitial.Show());
        // Hidden straight after Show, before the main thread has added the view: the close must
        // still be reported and no view left behind.
        interstitial.Hide();
        // Three closes so far: No Thanks, the first Hide and this one.
        await(() -> Natives.count("OnObvovelInterstitialClose") == 3);
        assertEquals(views, root.getChildCount());
        assertTrue(interstitial.Show());
        await(() -> Natives.count("OnObvovelInterstitialShow") == 4);
        // Hidden and shown again before the main thread takes the view off: a fifth show follows,
        // and after the last Hide (the fifth close) the root holds no extra view.
        interstitial.Hide();
        assertTrue(interstitial.Show());
        await(() -> Natives.count("OnObvovelInterstitialShow") == 5);
        interstitial.Hide();
        await(() -> Natives.count("OnObvovelInterstitialClose") == 5);
        assertEquals(views, root.getChildCount());

        // The ready call records the decoded image's width and height at indices 2 and 3, after
        // the name at index 0.
        interstitial.RequestImageBitmap();
        await(() -> Natives.count("OnObvovelInterstitialImageBitmapReady") == 1);
        Object[] bitmap = Natives.last("OnObvovelInterstitialImageBitmapReady");
        assertEquals(Arrays.asList(4, 2), Arrays.asList(bitmap[2], bitmap[3]));

        // the custom style, from the package
        assertTrue(interstitial.ShowCustom());
        await(() -> Natives.count("OnObvovelInterstitialCustomShow") == 1);
        found.clear();
        root.findViewsWithText(found, "A new case", View.FIND_VIEWS_WITH_TEXT);
        // Only one view carries the title: the custom package's Text element, with its "title" key
        // localized to English.
        assertEquals(1, found.size());
        interstitial.HideCustom();
        // A second of looper time lets work HideCustom delayed on the main thread run before its
        // close is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> heard("OnObvovelInterstitialCustomClose", ObvovelInterstitial.EButton.NONE));
        assertEquals(views, root.getChildCount());

        // Install on a device with no app for the store link takes the ad off, and the app stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(interstitial.Show());
        // The sixth show of the default style, after the five above.
        await(() -> Natives.count("OnObvovelInterstitialShow") == 6);
        found.clear();
        root.findViewsWithText(found, "Install", View.FIND_VIEWS_WITH_TEXT);
        // With checkActivities on, starting an activity nothing resolves throws as on a device;
        // the press must still close the ad with EButton.INSTALL.
        found.get(0).performClick();
        await(() -> heard("OnObvovelInterstitialClose", ObvovelInterstitial.EButton.INSTALL));
        assertEquals(views, root.getChildCount());
    }

    @Test
    public void obvovelOfferwallListsTheServersGames() throws Exception {
        // icon.png in the backend's folder serves as the listed game's texture.
        Files.write(new File(folder.getRoot(), "icon.png").toPath(), png());
        ObvovelOfferwall offerwall = new ObvovelOfferwall(newCommunicator(KEY), Natives.listener(ObvovelOfferwall.IObvovelOfferwall.class), adParameters());
        // The list is asked for directly, without starting the communicator.
        offerwall.RefreshAdsList();
        // OnObvovelOfferwallLoaded carries the number of games, here 1.
        await(() -> heard("OnObvovelOfferwallLoaded", 1));
        assertEquals("google", backend.requests("appsWall").get(0).getString("market"));
        ObvovelOfferwall.GameAd ad = offerwall.GetAdByIndex(0);
        assertEquals(Arrays.asList("Other Game", "A new case", "https://example.org/other"), Arrays.asList(ad.gameTitle, ad.gameDescription, ad.link.toString()));
        // The ad's texture is saved as a local file whose path the ad holds.
        assertTrue(new File(ad.texturePath).isFile());
        // An index past the end of the list gives null.
        assertNull(offerwall.GetAdByIndex(1));

        // with the backend down the cached list is loaded again
        backend.stop();
        offerwall.RefreshAdsList();
        await(() -> Natives.count("OnObvovelOfferwallLoaded") == 2);
        // With the backend down one failure is reported, then the list cached by the first load is
        // loaded again, with the same single game.
        assertEquals(1, Natives.count("OnObvovelOfferwallLoadFailed"));
        assertTrue(heard("OnObvovelOfferwallLoaded", 1));
        assertEquals("Other Game", offerwall.GetAdByIndex(0).gameTitle);
    }
}
