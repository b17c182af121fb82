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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad modules as the C++ side creates them, with AdMob and Adjust (their SDKs' stand-ins) and
 * the backend stand-in serving the run's keys (its banner and video providers, ad units, event
 * tokens, interstitial and apps wall).
 */
@Config(shadows = Natives.ShadowVideo.class)
public class AdModulesTest extends BackendTestCase
{
	static final String AD_JSON = """
		{"Localizations": ["en"], "Dictionary": {"en": {"title": "A new case"}}, "Elements": [
		  {"Type": "Sprite", "Width": 1, "Height": 1, "Image": "back.png", "Color": {"A": 255}},
		  {"Type": "Text", "Y": 0.1, "Width": 1, "Height": 0.2, "Size": 0.05, "Value": "title", "Font": {"File": "title.ttf"}, "Color": {"A": 255}},
		  {"Type": "Button", "Command": "Close", "HitBox": {"X": 0.8, "Width": 0.2, "Height": 0.2},
		   "Idle": {"Type": "Sprite", "X": 0.8, "Width": 0.2, "Height": 0.2, "Color": {"R": 128, "A": 255}},
		   "Click": {"Type": "Sprite", "X": 0.8, "Width": 0.2, "Height": 0.2, "Color": {"R": 255, "A": 255}}}]}""";

	//! The parameters the game gives its modules: AdMob for banners and video, Adjust for events.
	static Map<Integer, Object> AdParameters()
	{
		Map<Integer, Object> parameters = new HashMap<>();
		parameters.put(EKey.ADMOB_FLAGS, EModule.BANNERS | EModule.VIDEO);
		parameters.put(EKey.ADMOB_BANNERS_AD_UNIT_ID, "banner-unit");
		parameters.put(EKey.ADJUST_FLAGS, EModule.EVENTS);
		parameters.put(EKey.ADJUST_APP_TOKEN, "app-token");
		parameters.put(EKey.NORDCURRENTINTERSTITIALS_LANGUAGES, "en");
		parameters.put(EKey.NORDCURRENTOFFERWALL_MARKET_ID, "google");
		return parameters;
	}

	void StartAndRefresh() throws InterruptedException
	{
		communicator.Start();
		Await(() -> Natives.Count("ResponseReceived") == 1);
	}

	static boolean Heard(String name, Object argument)
	{
		return Natives.All(name).stream().anyMatch(call -> call[call.length - 1].equals(argument));
	}

	static List<String> Logged(String tag, String start)
	{
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.startsWith(start))
				lines.add(item.msg);
		return lines;
	}

	static byte[] Png()
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@Test
	public void bannersShowAdMobsViewInTheBannersLayout() throws Exception
	{
		Banners banners = new Banners(NewCommunicator(KEY), Natives.Listener(Banners.IBanners.class), AdParameters());
		StartAndRefresh();
		LinearLayout layout = adSystem.GetBannersLayout();
		View adView = layout.getChildAt(0);
		assertTrue(adView instanceof AdView);
		assertEquals(View.GONE, layout.getVisibility());

		banners.Show();
		Await(() -> Heard("OnBannersLoaded", EProviders.ADMOB));
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals(View.VISIBLE, adView.getVisibility());
		adView.performClick();
		Await(() -> Heard("OnBannersOpen", EProviders.ADMOB));

		banners.Hide();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, layout.getVisibility());
		assertEquals(View.GONE, adView.getVisibility());
	}

	//! A second banners provider, as the optional Vungle one would be, whose banner is always there.
	static class OtherBanners extends Provider implements IBannersService
	{
		final View view = new View(AdSystem.GetInstance().GetActivity());
		Banners.IBanners listener;

		OtherBanners()
		{
			super("Vungle");
		}

		@Override protected void OnDeviceIdGenerated(String deviceId) {}
		@Override protected JSONObject GetParameters(JSONObject json) { return Utils.JSONEmptyIfNull(json); }
		@Override public void BannersShow() {}
		@Override public void BannersHide() {}
		@Override public void BannersRefresh() { listener.OnBannersLoaded(EProviders.VUNGLE); }
		@Override public boolean BannersAvailable() { return true; }
		@Override public View BannersGetView() { return view; }
		@Override public void BannersAddListener(Banners.IBanners listener) { this.listener = listener; }
		@Override public void BannersRemoveListener(Banners.IBanners listener) {}
	}

	@Test
	public void bannersFollowTheServersProviderOrder() throws Exception
	{
		Provider.Register(EProviders.VUNGLE.asInt(), (parameters, base) -> new OtherBanners());
		Map<Integer, Object> parameters = AdParameters();
		parameters.put(EKey.VUNGLE_FLAGS, EModule.BANNERS);
		Banners banners = new Banners(NewCommunicator(KEY), Natives.Listener(Banners.IBanners.class), parameters);
		StartAndRefresh();
		LinearLayout layout = adSystem.GetBannersLayout();

		// both have a banner, and the server lists Vungle first
		banners.Show();
		Await(() -> Heard("OnBannersLoaded", EProviders.ADMOB) && Heard("OnBannersLoaded", EProviders.VUNGLE));
		for (int i = 0; i < layout.getChildCount(); ++i)
			assertEquals(layout.getChildAt(i) instanceof AdView ? View.GONE : View.VISIBLE, layout.getChildAt(i).getVisibility());
		banners.Hide();
	}

	@Test
	public void videoShowsAdMobsAdsByCategory() throws Exception
	{
		Video.IVideo bridge = Natives.NewVideo();
		Events events = new Events(NewCommunicator(KEY), AdParameters());
		Video video = new Video(communicator, bridge, AdParameters());
		StartAndRefresh();

		adSystem.SetPlayerId("player-1");
		video.Load("rewarded");
		video.Load("interstitial");
		Await(() -> Natives.Count("VideoLoad") == 2);
		assertTrue(video.IsAvailable("rewarded"));
		assertTrue(video.IsAvailable("interstitial"));
		String currency = video.GetRewardCurrency("rewarded");
		float amount = video.GetRewardAmount("rewarded");

		video.Show("rewarded");
		Await(() -> Natives.Count("VideoClose") == 1);
		video.Show("interstitial");
		Await(() -> Natives.Count("VideoClose") == 2);
		List<String> calls = new ArrayList<>();
		for (Object[] call : Natives.calls)
			if (call[0].toString().startsWith("Video") && !call[0].equals("VideoLoad"))
				calls.add(Arrays.toString(call));
		assertEquals(Arrays.asList("[VideoOpen, rewarded]", "[VideoReward, " + currency + ", " + (int) amount + ", rewarded]",
				"[VideoClose, rewarded]", "[VideoOpen, interstitial]", "[VideoClose, interstitial]"), calls);
		assertFalse(video.IsAvailable("rewarded"));

		// the reward and both impressions also went to Adjust as events
		assertEquals(1, Logged("Adjust", "trackEvent token reward-token").size());
		List<String> impressions = Logged("Adjust", "trackEvent token impression-token");
		assertEquals(2, impressions.size());
		assertTrue(impressions.get(1).contains("adFormat=Interstitial"));
	}

	@Test
	public void aCategoryFallsBackToItsNextUnit() throws Exception
	{
		Video.IVideo bridge = Natives.NewVideo();
		Video video = new Video(NewCommunicator(KEY), bridge, AdParameters());
		StartAndRefresh();

		adSystem.SetPlayerId("player-1");
		video.Load("bonus");
		video.Load("broken");
		Await(() -> Natives.Count("VideoLoad") + Natives.Count("VideoLoadFailed") == 2);
		assertTrue(Heard("VideoLoad", "bonus"));
		assertTrue(Heard("VideoLoadFailed", "broken"));
		assertTrue(video.IsAvailable("bonus"));
		assertEquals(1, Logged("MobileAds", "rewarded load bonus-unit").size());
	}

	@Test
	public void consentReachesAdMobAndItsRequests() throws Exception
	{
		AppLovinPrivacySettings.consent = null;
		Video.IVideo bridge = Natives.NewVideo();
		Video video = new Video(NewCommunicator(KEY), bridge, AdParameters());
		StartAndRefresh();
		assertEquals(false, AppLovinPrivacySettings.consent);

		adSystem.SetPlayerId("player-1");
		video.Load("rewarded");
		Await(() -> Natives.Count("VideoLoad") == 1);
		video.Show("rewarded");
		Await(() -> Natives.Count("VideoClose") == 1);

		adSystem.GetPrivacy().SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
		assertEquals(true, AppLovinPrivacySettings.consent);
		video.Load("rewarded");
		Await(() -> Natives.Count("VideoLoad") == 2);
		assertEquals(Arrays.asList("rewarded load rewarded-unit AdRequest{AdMobAdapter: npa=1}", "rewarded load rewarded-unit AdRequest{}"),
				Logged("MobileAds", "rewarded load"));
	}

	@Test
	public void eventsReachAdjustWithTheServersTokens() throws Exception
	{
		int adjust = EProviders.ADJUST.asInt();
		Events events = new Events(NewCommunicator(KEY), AdParameters());
		StartAndRefresh();

		events.SendEvent("Level", adjust);
		Map<String, String> purchase = new HashMap<>();
		purchase.put("product", "{\"price_amount_micros\": 1990000, \"price_currency_code\": \"EUR\"}");
		purchase.put("transaction", "{\"orderId\": \"GPA.1\", \"productId\": \"gems\"}");
		events.SendEvent(adjust, "Purchase", purchase, null);
		events.SetSessionParameter(adjust, "chapter", "2");

		List<String> tracked = Logged("Adjust", "trackEvent");
		assertEquals(2, tracked.size());
		assertTrue(tracked.get(0).startsWith("trackEvent token level-token, revenue null"));
		assertTrue(tracked.get(1).startsWith("trackEvent token purchase-token, revenue 1.99 EUR, order id GPA.1"));
		assertEquals(1, Logged("Adjust", "addSessionCallbackParameter chapter=2").size());
	}

	@Test
	public void eventsWithoutATokenAreDropped() throws Exception
	{
		int adjust = EProviders.ADJUST.asInt();
		Events events = new Events(NewCommunicator(KEY), AdParameters());
		StartAndRefresh();

		events.SendEvent("Unknown", adjust);
		events.SendEvent("Blank", adjust);
		events.SendEvent(adjust, "Unknown", new HashMap<>(), null);
		assertTrue(Logged("Adjust", "trackEvent").isEmpty());
	}

	@Test
	public void interstitialsAndOfferwallsShowNothingWithoutTheirProviders() throws Exception
	{
		Interstitials interstitials = new Interstitials(NewCommunicator(KEY), Natives.Listener(Interstitials.IInterstitials.class), AdParameters());
		Offerwalls offerwalls = new Offerwalls(communicator, Natives.Listener(Offerwalls.IOfferwalls.class), AdParameters());
		StartAndRefresh();

		assertSame(interstitials, communicator.GetModule("Interstitials"));
		assertSame(offerwalls, communicator.GetModule("Offerwalls"));
		assertFalse(interstitials.Show());
		assertFalse(offerwalls.Show());
	}

	@Test
	public void obvovelInterstitialShowsTheServersAds() throws Exception
	{
		byte[] png = Png();
		Files.write(new File(folder.getRoot(), "ad.png").toPath(), png);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "promo.zip"))))
		{
			zip.putNextEntry(new ZipEntry("promo/ad.json"));
			zip.write(AD_JSON.getBytes());
			zip.putNextEntry(new ZipEntry("promo/back.png"));
			zip.write(png);
		}
		ObvovelInterstitial interstitial = new ObvovelInterstitial(NewCommunicator(KEY), Natives.Listener(ObvovelInterstitial.IObvovelInterstitial.class), AdParameters());
		StartAndRefresh();
		Await(() -> Natives.Count("OnObvovelInterstitialReloaded") == 1 && Natives.Count("OnObvovelInterstitialCustomReloaded") == 1);
		RelativeLayout root = adSystem.GetRootView();
		int views = root.getChildCount();
		ArrayList<View> found = new ArrayList<>();

		// the default style: the server's text and image with Install and No Thanks
		assertTrue(interstitial.Show());
		Await(() -> Natives.Count("OnObvovelInterstitialShow") == 1);
		assertEquals(views + 1, root.getChildCount());
		root.findViewsWithText(found, "A new case", View.FIND_VIEWS_WITH_TEXT);
		root.findViewsWithText(found, "No Thanks", View.FIND_VIEWS_WITH_TEXT);
		found.get(1).performClick();
		Await(() -> Heard("OnObvovelInterstitialClose", ObvovelInterstitial.EButton.CLOSE));
		assertTrue(Heard("OnObvovelInterstitialButtonPress", ObvovelInterstitial.EButton.CLOSE));
		assertEquals(views, root.getChildCount());
		assertTrue(interstitial.Show());
		Await(() -> Natives.Count("OnObvovelInterstitialShow") == 2);
		interstitial.Hide();
		Await(() -> Heard("OnObvovelInterstitialClose", ObvovelInterstitial.EButton.NONE));
		assertEquals(views, root.getChildCount());

		interstitial.RequestImageBitmap();
		Await(() -> Natives.Count("OnObvovelInterstitialImageBitmapReady") == 1);
		Object[] bitmap = Natives.Last("OnObvovelInterstitialImageBitmapReady");
		assertEquals(Arrays.asList(4, 2), Arrays.asList(bitmap[2], bitmap[3]));

		// the custom style, from the package
		assertTrue(interstitial.ShowCustom());
		Await(() -> Natives.Count("OnObvovelInterstitialCustomShow") == 1);
		found.clear();
		root.findViewsWithText(found, "A new case", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		interstitial.HideCustom();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Await(() -> Heard("OnObvovelInterstitialCustomClose", ObvovelInterstitial.EButton.NONE));
		assertEquals(views, root.getChildCount());
	}

	@Test
	public void obvovelOfferwallListsTheServersGames() throws Exception
	{
		Files.write(new File(folder.getRoot(), "icon.png").toPath(), Png());
		ObvovelOfferwall offerwall = new ObvovelOfferwall(NewCommunicator(KEY), Natives.Listener(ObvovelOfferwall.IObvovelOfferwall.class), AdParameters());
		offerwall.RefreshAdsList();
		Await(() -> Heard("OnObvovelOfferwallLoaded", 1));
		assertEquals("google", backend.Requests("appsWall").get(0).getString("market"));
		ObvovelOfferwall.GameAd ad = offerwall.GetAdByIndex(0);
		assertEquals(Arrays.asList("Other Game", "A new case", "https://example.org/other"), Arrays.asList(ad.gameTitle, ad.gameDescription, ad.link.toString()));
		assertTrue(new File(ad.texturePath).isFile());
		assertNull(offerwall.GetAdByIndex(1));

		// with the backend down the cached list is loaded again
		backend.Stop();
		offerwall.RefreshAdsList();
		Await(() -> Natives.Count("OnObvovelOfferwallLoaded") == 2);
		assertEquals(1, Natives.Count("OnObvovelOfferwallLoadFailed"));
		assertTrue(Heard("OnObvovelOfferwallLoaded", 1));
		assertEquals("Other Game", offerwall.GetAdByIndex(0).gameTitle);
	}
}
