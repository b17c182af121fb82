/*
 * Adapts the Google Mobile Ads SDK to the ad system's Provider contract, serving one banner view
 * and full-screen rewarded and interstitial units. The constructor reads the parameter map,
 * registers for privacy and communicator events, starts SDK initialization on the UI thread and,
 * when the banners flag is set, builds a banner view that starts paused. Full-screen units are
 * created by the adUnitsService field, which routes the Video* calls to per-ID AdUnit objects;
 * these load and show on the UI thread and report to the shared iVideoListeners. The
 * initialization callback marks the provider ready, records mediated adapters that report READY,
 * pushes the current GDPR consent to each mediated SDK present through reflection, and notifies
 * video listeners. GetParameters builds a diagnostic JSON snapshot from the same shared state.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EModule;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Privacy.EGDPRConsentStatus;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.Video.IVideo;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IBannersService;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Receives lifecycle, test-mode and consent notifications as well as banner and video service
 * calls; the state they share is the banner view, the two listener collections, the set of active
 * mediated providers and the player ID used for reward verification.
 */
class AdMob extends Provider implements AdSystem.IAdSystemNotification, Communicator.IInternalCommunicatorEvents, IBannersService, IVideoService, Privacy.IPrivacyListener
{
	/**
	 * Builds the provider from the shared parameter map; parametersBase is not used, so each key
	 * is read straight from the map by its EKey value.
	 */
	public static class Factory implements Provider.Factory
	{
		@Override
		public Provider Build(Map<Integer, Object> parameters, int parametersBase)
		{
			return new AdMob(parameters);
		}
	}
	
	/**
	 * Forwards the pause to a mediated SDK's static onPause(Activity) when that SDK's class can be
	 * loaded. A missing class is skipped silently, but a failed method lookup or invocation after
	 * the class is found is rethrown as a RuntimeException.
	 */
	@Override
	public void OnPause()
	{
		Class<?> ironSourceApi = null;
		try
		{
			ironSourceApi = Class.forName("com.ironsource.mediationsdk.IronSource");
		}
		catch(Exception x){}
		if(ironSourceApi!=null)
		{
			try
			{
				Method onPauseFunc = ironSourceApi.getMethod("onPause", Activity.class);
				onPauseFunc.invoke(null, GetAdSystem().GetActivity());
			}
			catch(Exception x)
			{
				x.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.OnPause: Exception while passing OnPause event to ironSource API via reflection. Probably API has changed.", x);
			}
		}
	}

	/**
	 * Mirrors OnPause for resume, with the same class probe, the same silent skip for a missing
	 * class and the same rethrow of any later failure.
	 */
	@Override
	public void OnResume()
	{
		Class<?> ironSourceApi = null;
		try
		{
			ironSourceApi = Class.forName("com.ironsource.mediationsdk.IronSource");
		}
		catch(Exception x){}
		if(ironSourceApi!=null)
		{
			try
			{
				Method onResumeFunc = ironSourceApi.getMethod("onResume", Activity.class);
				onResumeFunc.invoke(null, GetAdSystem().GetActivity());
			}
			catch(Exception x)
			{
				x.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.OnResume: Exception while passing OnResume event to ironSource API via reflection. Probably API has changed.", x);
			}
		}
	}

	public void OnDestroy(){}
	/**
	 * A runtime toggle of test mode re-runs the whole test-device setup, so turning it off clears
	 * the device list registered with the SDK.
	 */
	public void OnTestModeChanged(boolean enabled){RefreshTestModeStatus();}
	public void OnStart(){}
	public void OnStop(){}
	public void OnCreate(){}
	public void OnAdvertisingIdReceived(){}
	public void OnActivityResult(int requestCode, int resultCode, Intent data){}
	public void OnRemotePushNotificationsTokenSet(String token) {}

	/**
	 * Video calls are delegated to adUnitsService, which holds the per-ID AdUnit objects built by
	 * its CreateAdUnit override below.
	 */
	public void VideoLoad(AdUnitId id)
	{
		adUnitsService.Load(id);
	}

	public boolean VideoShow(AdUnitId id)
	{
		return adUnitsService.Show(id);
	}

	public boolean VideoAvailable(AdUnitId id)
	{
		return adUnitsService.IsAvailable(id);
	}

	public void VideoAddListener(Video.IVideo listener)
	{
		iVideoListeners.Add(listener);
	}

	public void VideoRemoveListener(Video.IVideo listener)
	{
		iVideoListeners.Remove(listener);
	}

	public void VideoOnPlayerIdChanged(String playerId)
	{
		adUnitsService.OnPlayerIdChanged(playerId);
	}

	public String GetServiceName()
	{
		return GetName();
	}

	public void SetVideoUnitIds(List<AdUnitId> ids)
	{
		adUnitsService.SetAdUnitIds(ids);
	}

	/**
	 * True only after the MobileAds initialization callback has run; it does not depend on any
	 * unit being loaded.
	 */
	public boolean IsInitializedForVideos()
	{
		return initialized;
	}

	/**
	 * Reward values come from the copy that UpdateRewardInfo stores after a rewarded load;
	 * interstitial units give null and 0.
	 */
	public String GetRewardCurrency(AdUnitId id)
	{
		return adUnitsService.GetRewardCurrency(id);
	}

	public float GetRewardAmount(AdUnitId id)
	{
		return adUnitsService.GetRewardAmount(id);
	}

	/**
	 * Banner visibility is driven by resuming and pausing the view, not by adding or removing it.
	 * The call is posted to the banner layout so it runs on the UI thread, and nothing happens if
	 * the layout or the view is missing.
	 */
	public void BannersShow()
	{
		final LinearLayout BannerLayout = GetAdSystem().GetBannersLayout();
		if((BannerLayout != null) && (adMobView != null))
		{
			BannerLayout.post((new Runnable(){public void run(){
				adMobView.resume();
			}}));
		}
	}

	public void BannersHide()
	{
		final LinearLayout BannerLayout = GetAdSystem().GetBannersLayout();
		if((BannerLayout != null) && (adMobView != null))
		{
			BannerLayout.post((new Runnable(){public void run(){
				adMobView.pause();
			}}));
		}
	}

	/**
	 * Requests a fresh banner with a plain request; the outcome arrives through the AdListener set
	 * in the constructor, which updates bannerAvailable and notifies banner listeners.
	 */
	public void BannersRefresh()
	{
		final LinearLayout BannerLayout = GetAdSystem().GetBannersLayout();
		if((BannerLayout != null) && (adMobView != null))
		{
			BannerLayout.post((new Runnable(){public void run(){
				adMobView.loadAd((new AdRequest.Builder()).build());
			}}));
		}
	}

	/**
	 * Set only by the banner AdListener: true after a load, false after a failed load, so it stays
	 * false until the first banner load completes.
	 */
	public boolean BannersAvailable()
	{
		return bannerAvailable;
	}

	public View BannersGetView()
	{
		return adMobView;
	}

	/**
	 * Listeners are held through weak references, so a listener not referenced elsewhere can be
	 * collected without being removed here.
	 */
	public void BannersAddListener(Banners.IBanners listener)
	{
		iBannersListeners.add(new WeakReference<>(listener));
	}

	/**
	 * The predicate compares by reference, not by equals, so only the same instance that was
	 * registered earlier matches.
	 */
	public void BannersRemoveListener(final Banners.IBanners listener)
	{
		Utils.ForEach(iBannersListeners, new Utils.Action<Banners.IBanners>() {
			@Override
			public boolean perform(final Banners.IBanners target)
			{
				return target == listener;
			}
		});
	}
	
	/**
	 * Appends diagnostics to p, or to a new object when p is null, and returns it. Status combines
	 * two flags: banner view present and initialized gives initialized, view only gives
	 * banners-initialized, initialized without a view gives video-initialized, and neither gives
	 * not-initialized.
	 */
	@Override
	public JSONObject GetParameters(JSONObject p)
	{
		JSONObject ret = Utils.JSONEmptyIfNull(p);
		Utils.JSONPut(ret, "App ID", appId);
		Utils.JSONPut(ret, "Banners ad unit ID", parameters.get(EKey.ADMOB_BANNERS_AD_UNIT_ID));
		Utils.JSONPut(ret, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
		// An unset player ID is reported as a dash, so the key is written in every case.
		String player = playerId; if(player==null) player = "-";
		Utils.JSONPut(ret, "Player ID", player);
		// Read under the set's own monitor, the same lock RegisterActiveMediatedProvider takes
		// when it adds names.
		synchronized(activeMediatedProviders)
		{
			Utils.JSONPut(ret, "Active mediated providers", activeMediatedProviders);
		}
		Utils.JSONPut(ret, "Status", (adMobView != null)?(initialized ? "initialized" : "banners-initialized") :
																(initialized ? "video-initialized" : "not-initialized"));
		Utils.JSONPut(ret, "Version", MobileAds.getVersion().toString());
		WriteGDPRConsentStatusToJson(ret);
		WriteConnectedModulesToJson(ret);
		WriteMediatedProvidersVersionsToJson(ret);
		WriteMediationAdaptersVersionsToJson(ret);
		return ret;
	}
	
	/**
	 * Pushes the consent decision to each mediated SDK whose class is present, through reflection
	 * so the code needs none of them at compile time. Only GRANTED counts as consent; every other
	 * status, unknown included, sends a refusal. Calls before initialization return at once, but
	 * the initialization callback calls this method again with the current status, so the decision
	 * is applied once the SDK is ready.
	 */
	@Override
	public void OnGDPRConsentStatusUpdated(EGDPRConsentStatus gdprConsent)
	{
		if(!initialized) return;
		final boolean userAllowedPF = (gdprConsent == EGDPRConsentStatus.GRANTED);
		
		// AppLovin
		{
			// Each block first probes for the SDK's main class; a missing class skips the block,
			// while any failure after that is rethrown and stops the blocks that follow.
			Class<?> applovinClass = null;
			try
			{
				applovinClass = Class.forName("com.applovin.sdk.AppLovinSdk");
			}
			catch(Exception x){}
			if(applovinClass!=null)
			{
				try
				{
					Class<?> applovinPrivacyClass = Class.forName("com.applovin.sdk.AppLovinPrivacySettings");
					Method applovinConsentUpdaterMethod = applovinPrivacyClass.getMethod("setHasUserConsent", boolean.class, Context.class);
					applovinConsentUpdaterMethod.invoke(null, userAllowedPF, AdSystem.GetInstance().GetActivity());
				}
				catch(Exception x)
				{
					x.printStackTrace();
					throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing AppLovin API via reflection. Probably API has changed.", x);
				}
			}
		}
		
		// Unity
		{
			Class<?> unityClass = null;
			try
			{
				unityClass = Class.forName("com.unity3d.ads.UnityAds");
			}
			catch(Exception x){}
			if(unityClass!=null)
			{
				try
				{
					// The metadata object is built with the activity as its Context, given the
					// consent key and then committed, in that order.
					Class<?> metaDataClass = Class.forName("com.unity3d.ads.metadata.MetaData");
					Constructor<?> metaDataConstructor = metaDataClass.getConstructor(Context.class);
					Object metaData = metaDataConstructor.newInstance(AdSystem.GetInstance().GetActivity());
					
					Method metaDataMethod = metaDataClass.getMethod("set", String.class, Object.class);
					metaDataMethod.invoke(metaData, "gdpr.consent", userAllowedPF);
					
					Method metaDataCommitMethod = metaDataClass.getMethod("commit");
					metaDataCommitMethod.invoke(metaData);
				}
				catch(Exception x)
				{
					x.printStackTrace();
					throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Unity Ads API via reflection. Probably API has changed.", x);
				}
			}
		}
		
		// Vungle
		{
			Class<?> vungleClass = null;
			try
			{
				vungleClass = Class.forName("com.vungle.warren.Vungle");
			}
			catch(Exception x){}
			if(vungleClass!=null)
			{
				try
				{
					// The consent enum constant is resolved by name through its static valueOf,
					// since the enum type is only known at runtime.
					String vungleStatus = userAllowedPF ? "OPTED_IN" : "OPTED_OUT";
					Class<?> vungleConsentClass = Class.forName("com.vungle.warren.Vungle$Consent");
					Method vungleConsentValueOfMethod = vungleConsentClass.getMethod("valueOf", String.class);
					Object vungleConsent = vungleConsentValueOfMethod.invoke(null, vungleStatus);
					Method vungleConsentMethod = vungleClass.getMethod("updateConsentStatus", vungleConsentClass, String.class);
					vungleConsentMethod.invoke(null, vungleConsent, "1.0.0");
				}
				catch(Exception x)
				{
					x.printStackTrace();
					throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Vungle API via reflection. Probably API has changed.", x);
				}
			}
		}
		
		// ironSource
		{
			Class<?> ironSourceApi = null;
			try
			{
				ironSourceApi = Class.forName("com.ironsource.mediationsdk.IronSource");
			}
			catch(Exception x){}
			if(ironSourceApi!=null)
			{
				try
				{
					Method setConsentFunc = ironSourceApi.getMethod("setConsent", boolean.class);
					setConsentFunc.invoke(null, userAllowedPF);
				}
				catch(Exception x)
				{
					x.printStackTrace();
					throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing ironSource API via reflection. Probably API has changed.", x);
				}
			}
		}
		
		// Pangle
		{
			Class<?> pangleClass = null;
			try
			{
				pangleClass = Class.forName("com.bytedance.sdk.openadsdk.api.init.PAGConfig");
			}
			catch(Exception x){}
			if(pangleClass!=null)
			{
				try
				{
					// The constant is read from a static field chosen by name and passed to
					// setGDPRConsent, which is looked up with an int parameter; Method.invoke
					// unboxes the field value for that call.
					String pangleStatus = (userAllowedPF) ? "PAG_GDPR_CONSENT_TYPE_CONSENT" : "PAG_GDPR_CONSENT_TYPE_NO_CONSENT";
					Class<?> pangleConsentTypeClass = Class.forName("com.bytedance.sdk.openadsdk.api.PAGConstant$PAGGDPRConsentType");
					Field pangleConsentTypeFld = pangleConsentTypeClass.getField(pangleStatus);
					Object pangleConsentType = pangleConsentTypeFld.get(null);
					Method pangleConfigMethod = pangleClass.getMethod("setGDPRConsent", int.class);
					pangleConfigMethod.invoke(null, pangleConsentType);
				}
				catch(Exception x)
				{
					x.printStackTrace();
					throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Pangle API via reflection. Probably API has changed.", x);
				}
			}
		}
	}

	/**
	 * Parameters are stored before anything else because RefreshTestModeStatus and the banner code
	 * read them. A missing or non-Integer ADMOB_FLAGS makes the constructor return right after
	 * storing them, so no listener is registered, the SDK is not initialized and no banner is
	 * built.
	 */
	private AdMob(Map<Integer, Object> params)
	{
		super(EProviders.ADMOB.GetName());
		
		int flags = 0;
		parameters = params;
		try{flags = (Integer)params.get(EKey.ADMOB_FLAGS);}
		catch(Exception e){return;}
		
		// Rewards use the player ID unless VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS is exactly 1; a
		// missing key throws inside the try and leaves the default of true.
		try{usePlayerIdForRewards = !(((Integer)params.get(EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS)).intValue()==1);}
		catch(Exception e){}
		
		GetAdSystem().GetPrivacy().AddListener(this);
		GetAdSystem().GetCommunicator().AddInternalEventsListener(this);
		final Activity activity = GetAdSystem().GetActivity();
		try
		{
			// The app ID comes from the manifest meta-data and is used only by GetParameters; a
			// missing package entry or a missing meta-data bundle leaves it null.
			appId = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(
				"com.google.android.gms.ads.APPLICATION_ID");
		}
		catch (PackageManager.NameNotFoundException x){}
		catch (NullPointerException y){}
		// Test-device setup runs before initialization starts, so the request configuration is
		// already set when the SDK begins.
		RefreshTestModeStatus();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Initialization is started on the UI thread; its callback is the only place that
				// sets initialized.
				MobileAds.initialize(activity, new OnInitializationCompleteListener()
				{
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus)
					{
						AdMob.this.initialized = true;
						Map<String, AdapterStatus> statuses = initializationStatus.getAdapterStatusMap();
						// Each adapter reporting READY is recorded under its class-name key,
						// shortened by RegisterActiveMediatedProvider.
						for(Map.Entry<String, AdapterStatus> e: statuses.entrySet())
						{
							AdapterStatus s = e.getValue();
							if(s.getInitializationState() == AdapterStatus.State.READY)
							{
								RegisterActiveMediatedProvider(e.getKey());
							}
						}
						// Consent is applied again here because any update that arrived before
						// initialized became true was dropped.
						AdMob.this.OnGDPRConsentStatusUpdated(AdMob.this.GetAdSystem().GetPrivacy().GetGDPRConsentStatus());
						AdMob.this.iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
							@Override
							public void perform(final IVideo target)
							{
								target.OnVideoProviderInitialized(EProviders.ADMOB);
							}
						});
					}
				});
			}
		});
		
		// Banners stuff
		if((flags & EModule.BANNERS) == EModule.BANNERS)
		{
			// Built only when the BANNERS bit is set in ADMOB_FLAGS and a banner layout exists.
			// The view is created on the UI thread, then its listener and first load are posted to
			// the layout.
			final LinearLayout BannerLayout = GetAdSystem().GetBannersLayout();
			if(BannerLayout != null)
			{
				activity.runOnUiThread(new Runnable(){
					public void run()
					{
						adMobView = new AdView(activity);
						adMobView.setAdSize(AdSize.SMART_BANNER);
						adMobView.setAdUnitId((String)AdMob.this.parameters.get(EKey.ADMOB_BANNERS_AD_UNIT_ID));
						
						BannerLayout.post(new Runnable(){public void run()
						{
							adMobView.setAdListener(new AdListener()
							{
								public void onAdLoaded()
								{
									bannerAvailable = true;
									Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
										@Override
										public void simplePerform(final Banners.IBanners target)
										{
											target.OnBannersLoaded(EProviders.ADMOB);
										}
									});
								}
								public void onAdFailedToLoad(LoadAdError errorCode)
								{
									bannerAvailable = false;
									Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
										@Override
										public void simplePerform(final Banners.IBanners target)
										{
											target.OnBannersLoadFailed(EProviders.ADMOB);
										}
									});
								}
								public void onAdOpened()
								{
									Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
										@Override
										public void simplePerform(final Banners.IBanners target)
										{
											target.OnBannersOpen(EProviders.ADMOB);
										}
									});
								}
								public void onAdClosed()
								{
									Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
										@Override
										public void simplePerform(final Banners.IBanners target)
										{
											target.OnBannersClose(EProviders.ADMOB);
										}
									});
								}
							});

							// The first banner is requested and the view paused right away, so the
							// banner stays paused until BannersShow resumes it.
							adMobView.loadAd((new AdRequest.Builder()).build());
							adMobView.pause();
						}});
					}
				});
			}
		}
	}

	/**
	 * One full-screen ad slot that is its own FullScreenContentCallback and paid-event listener.
	 * Its monitor guards ad, the loading and showing flags and the pending impression map. Load
	 * and Show update state on the caller's thread, then run DoLoad and DoShow on the UI thread
	 * while holding that monitor. ad is non-null only between a successful load and the end or
	 * failure of its display.
	 */
	private abstract class AdUnit extends FullScreenContentCallback implements AdUnitsService.AdUnit, OnPaidEventListener
	{
		AdUnit(AdUnitId id)
		{
			this.id = id;
		}
		
		/**
		 * Drops any previous ad before loading, so IsLoaded turns false at once and a new load
		 * always replaces the old result.
		 */
		@Override
		public void Load()
		{
			synchronized(this)
			{
				ad = null;
				this.isLoading = true;
			}
			final AdUnit self = this;
			GetAdSystem().GetActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(self)
					{
						DoLoad();
					}
				}
			});
		}
	
		protected abstract void DoLoad();

		/**
		 * Returns true in every case; whether the ad opens is reported later through OnVideoOpen
		 * or OnVideoOpenFailed. When DoShow finds no loaded ad, isShowing is reset and listeners
		 * get OnVideoOpenFailed.
		 */
		@Override
		public boolean Show()
		{
			synchronized(this)
			{
				isShowing = true;
			}
			final AdUnit self = this;
			GetAdSystem().GetActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(self)
					{
						boolean showSuccess = DoShow();
						if(!showSuccess)
						{
							isShowing = false;
							iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
								@Override
								public void perform(final IVideo target)
								{
									target.OnVideoOpenFailed(EProviders.ADMOB, self.GetId());
								}
							});
						}
					}
				}
			});
			return true;
		}
	
		protected abstract boolean DoShow();
	
		@Override
		public boolean IsLoading()
		{
			return isLoading;
		}
	
		@Override
		public boolean IsLoaded()
		{
			synchronized(this)
			{
				return ad != null;
			}
		}
		
		@Override
		public boolean IsShowing()
		{
			return isShowing;
		}
	
		@Override
		public AdUnitId GetId()
		{
			return id;
		}
		
		public abstract String GetFormat();
		
		/**
		 * Defaults for units without rewards; RewardedVideoUnit overrides both.
		 */
		@Override
		public String GetRewardCurrency()
		{
			return null;
		}
		
		@Override
		public float GetRewardAmount()
		{
			return 0.0f;
		}
		
		protected abstract ResponseInfo GetResponseInfo();
		
		/**
		 * Returns the adapter class name of the loaded response, or null when no ad is held or the
		 * ad has no response info.
		 */
		protected String GetMediationProviderName()
		{
			ResponseInfo ri = GetResponseInfo();
			return (ri != null) ? ri.getMediationAdapterClassName() : null;
		}
		
		/**
		 * Copies the pending map and clears it under the monitor, so each collected impression is
		 * sent at most once, then notifies listeners outside the lock.
		 */
		protected void SendAdImpressionEvent()
		{
			final Map<String, String> p;
			synchronized(this)
			{
				if(adImpressionParams == null) return;
				p = new HashMap<>(adImpressionParams);
				adImpressionParams = null;
				
				if(!p.containsKey("precision")) p.put("precision", "9"); // Default precision when no paid event reported one.
			}
			
			final AdUnit self = this;
			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(final IVideo target)
				{
					target.OnVideoImpressionSuccess(EProviders.ADMOB, self.GetId(), p);
				}
			});
		}
		
		/**
		 * Sends whatever impression data was collected when the display ends before both the
		 * impression and the paid event have arrived.
		 */
		protected void FlushAdImpressionEvent()
		{
			if(adImpressionParams!=null) SendAdImpressionEvent();
		}
		
		/**
		 * A display failure drops the ad, so the unit has to be loaded again before another Show
		 * can open anything.
		 */
		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError)
		{
			synchronized(this)
			{
				ad = null;
				isShowing = false;
			}
			Log.e("AdSystem: Video", "AdMob: Failed to show ad " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());
			FlushAdImpressionEvent();
			final AdUnit self = this;
			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(final IVideo target)
				{
					target.OnVideoOpenFailed(EProviders.ADMOB, self.GetId());
				}
			});
		}
	
		@Override
		public void onAdShowedFullScreenContent()
		{
			final AdUnit self = this;
			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(final IVideo target)
				{
					target.OnVideoOpen(EProviders.ADMOB, self.GetId());
				}
			});
		}
	
		/**
		 * Dismissal also drops the ad, which makes any later impression or paid callback for it
		 * return early.
		 */
		@Override
		public void onAdDismissedFullScreenContent()
		{
			synchronized(this)
			{
				ad = null;
				isShowing = false;
			}
			FlushAdImpressionEvent();
			final AdUnit self = this;
			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(final IVideo target)
				{
					target.OnVideoClose(EProviders.ADMOB, self.GetId());
				}
			});
		}
		
		@Override
		public void SetPlayerId(String playerId)
		{
			/* Overwritten in subclasses. */
		}
		
		/**
		 * Impression and paid-event data share adImpressionParams: whichever callback comes first
		 * creates the map, and the second finds it non-null and sends the merged event. For
		 * example, an impression adds adFormat, adSourceId, responseId, mediatedProvider and
		 * credentials without sending; a following paid event adds valueInMicros, currencyCode and
		 * precision and sends them all. If no paid event comes, dismissal flushes the map with
		 * precision set to 9.
		 */
		@Override
		public void onAdImpression()
		{
			boolean needToSend = false;
			synchronized(this)
			{
				if(ad == null) return;
				
				needToSend = (adImpressionParams != null);
				if(adImpressionParams == null) adImpressionParams = new HashMap<>();
				
				adImpressionParams.put("adFormat", GetFormat());
				ResponseInfo responseInfo = GetResponseInfo();
				if(responseInfo != null)
				{
					AdapterResponseInfo loadedInfo = responseInfo.getLoadedAdapterResponseInfo();
					String adSourceId = (loadedInfo != null) ? loadedInfo.getAdSourceId() : "";
					adImpressionParams.put("adSourceId", adSourceId);
					adImpressionParams.put("responseId", responseInfo.getResponseId()!=null?responseInfo.getResponseId():"");
					adImpressionParams.put("mediatedProvider", responseInfo.getMediationAdapterClassName()!=null?responseInfo.getMediationAdapterClassName():"");
					
					// Credentials are taken from the first adapter response without an error,
					// parsed with the Utils JSON helpers and stored in string form; null response
					// fields become empty strings.
					for(AdapterResponseInfo ri : responseInfo.getAdapterResponses())
					{
						if(ri.getAdError() == null)
						{
							String encodedCredentials = ri.getCredentials();
							JSONObject res = Utils.JSONEmptyIfNull(Utils.JSONParse(encodedCredentials));
							adImpressionParams.put("credentials", res.toString());
							break;
						}
					}
				}
			}
			
			if(needToSend) SendAdImpressionEvent();
		}
		
		/**
		 * Follows the same pairing rule as onAdImpression; the precision type is stored as its
		 * integer in string form, so the default that SendAdImpressionEvent would add is not used.
		 */
		@Override
		public void onPaidEvent(AdValue adValue)
		{
			boolean needToSend = false;
			synchronized(this)
			{
				if(ad == null) return;
				
				needToSend = (adImpressionParams != null);
				if(adImpressionParams == null) adImpressionParams = new HashMap<>();
				
				long value = adValue.getValueMicros();
				String currencyCode = adValue.getCurrencyCode();
				int precision = adValue.getPrecisionType();
				adImpressionParams.put("valueInMicros", String.valueOf(value));
				adImpressionParams.put("currencyCode", currencyCode);
				adImpressionParams.put("precision", String.valueOf(precision));
			}
			
			if(needToSend) SendAdImpressionEvent();
		}
		
		/**
		 * Holds the loaded RewardedAd or InterstitialAd; each subclass casts it in its own getter.
		 */
		protected Object ad;
		protected boolean isLoading = false;
		/**
		 * Set when the player ID changes during a load, so the load callback discards its result
		 * and loads again.
		 */
		protected boolean isObsolete = false;
		protected boolean isShowing = false;
		protected final AdUnitId id;
		/**
		 * Pending impression data; null when nothing is waiting to be sent.
		 */
		protected Map<String, String> adImpressionParams = null;
	}

	/**
	 * Rewarded unit that ties each loaded ad to the current player ID for server-side verification
	 * and loads again when that ID changes.
	 */
	private class RewardedVideoUnit extends AdUnit implements OnUserEarnedRewardListener
	{
		RewardedVideoUnit(AdUnitId id)
		{
			super(id);
		}
		
		public RewardedAd GetRewardedAd()
		{
			synchronized(this)
			{
				return (RewardedAd)ad;
			}
		}
		
		/**
		 * Copies the reward item into fields on the UI thread; until that runs, the reward getters
		 * return whatever was stored before, null and 0 for a unit that never loaded.
		 */
		private void UpdateRewardInfo()
		{
			final RewardedVideoUnit self = this;
			GetAdSystem().GetActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(self)
					{
						if(ad != null)
						{
							RewardItem rewardItem = GetRewardedAd().getRewardItem();
							rewardAmount = rewardItem.getAmount();
							rewardCurrency = rewardItem.getType();
						}
					}
				}
			});
		}
	
		/**
		 * Runs on the UI thread under the unit's monitor. While no player ID is known it refuses
		 * to load, unless that requirement was turned off, and reports a load failure at once.
		 */
		@Override
		protected void DoLoad()
		{
			Log.d("AdSystem: Video", "AdMob: Requested rewarded video load for id " + GetId());
			if(usePlayerIdForRewards && (playerId == null))
			{
				Log.w("AdSystem: Video", "AdMob: WARNING: Tried to load a rewarded video without setting player ID first! Ignoring. " +
												"If you really want to do this, pass parameter VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS to AdSystem.");
				synchronized(this)
				{
					this.isLoading = false;
				}
				final RewardedVideoUnit self = this;
				iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
					@Override
					public void perform(final IVideo target)
					{
						target.OnVideoLoadFailed(EProviders.ADMOB, self.GetId());
					}
				});
				return;
			}
	
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			// Any status other than GRANTED adds the npa extra, which asks for non-personalized
			// ads.
			if(AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus() != EGDPRConsentStatus.GRANTED)
			{
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
	
			final RewardedVideoUnit self = this;
			RewardedAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), adRequestBuilder.build(),
								   new RewardedAdLoadCallback()
								   {
									   @Override
									   public void onAdLoaded(final RewardedAd rewardedAd)
									   {
										   boolean needToReload = false;
										   synchronized(self)
										   {
											   self.isLoading = false;
											   if(self.isObsolete)
											   {
												   Log.d("AdSystem: Video", "AdMob: Loaded obsolete video " + GetId() + ", reloading.");
												   self.isObsolete = false;
												   needToReload = true;
											   }
											   else
											   {
												   self.ad = rewardedAd;
												   RegisterActiveMediatedProvider(GetMediationProviderName());
		
												   UpdateRewardInfo();
											   }
										   }
		
										   if(needToReload)
										   {
											   Load();
											   return;
										   }
		
										   final String mediatedProvider = GetMediationProviderName();
										   rewardedAd.setFullScreenContentCallback(self);
										   rewardedAd.setOnPaidEventListener(self);
										   Log.d("AdSystem: Video", "AdMob: Loaded video " + GetId() + " from mediated provider " + mediatedProvider);
		
										   // The player ID is read when the load completes and set
										   // as the verification user ID; without it the ad still
										   // loads but carries no user ID.
										   if(playerId != null)
										   {
											   ServerSideVerificationOptions options =
												   (new ServerSideVerificationOptions.Builder()).setUserId(playerId).build();
											   rewardedAd.setServerSideVerificationOptions(options);
											   Log.d("AdSystem: Video", "AdMob: Passed player ID \"" + playerId + "\" to ad unit " + GetId() + ".");
										   }
										   else
										   {
											   Log.w("AdSystem: Video", "AdMob: WARNING: Player ID isn't set, so it's not possible to pass it to ad unit " + GetId() + "." +
																				" Reward won't be sent to the game server!");
										   }
		
										   iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
											   @Override
											   public void perform(final IVideo target)
											   {
												   target.OnVideoLoad(EProviders.ADMOB, self.GetId());
											   }
										   });
									   }
		
									   @Override
									   public void onAdFailedToLoad(LoadAdError adError)
									   {
										   boolean needToReload = false;
										   synchronized(self)
										   {
											   self.isLoading = false;
											   if(self.isObsolete)
											   {
												   Log.d("AdSystem: Video", "AdMob: Failed to load obsolete video " + GetId() + ", reloading.");
												   self.isObsolete = false;
												   needToReload = true;
											   }
										   }
		
										   if(needToReload)
										   {
											   Load();
											   return;
										   }
		
										   Log.e("AdSystem: Video", "AdMob: Failed to load video " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());
										   iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
											   @Override
											   public void perform(final IVideo target)
											   {
												   target.OnVideoLoadFailed(EProviders.ADMOB, self.GetId());
											   }
										   });
									   }
								   }
			);
		}
		
		/**
		 * Called under the monitor on the UI thread; the unit itself is passed as the reward
		 * listener, so onUserEarnedReward receives the reward.
		 */
		@Override
		protected boolean DoShow()
		{
			if(ad != null)
			{
				RewardedAd rewardedAd = GetRewardedAd();
				final String mediatedProvider = GetMediationProviderName();
				Log.d("AdSystem: Video", "AdMob: Opening video " + GetId() + " from " + mediatedProvider + " provider.");
				RewardItem rewardItem = rewardedAd.getRewardItem();
				Log.d("AdSystem: Video", "AdMob: Expected reward: type = " + rewardItem.getType() + ", amount = " + rewardItem.getAmount());

				rewardedAd.show(GetAdSystem().GetActivity(), this);
				return true;
			}
			return false;
		}
		
		/**
		 * The reward is reported with the SDK's type and amount plus the mediated adapter name and
		 * response ID, each an empty string when missing.
		 */
		@Override
		public void onUserEarnedReward(final RewardItem rewardItem)
		{
			String mp = GetMediationProviderName();
			ResponseInfo ri = this.GetResponseInfo();
			final String responseId = (ri != null) ? ri.getResponseId() : "";
			final Map<String, String> additionalOnRewardParams = new HashMap<>();
			additionalOnRewardParams.put("mediatedProvider", (mp != null) ? mp : "");
			additionalOnRewardParams.put("responseId", (responseId != null) ? responseId : "");
			
			final RewardedVideoUnit self = this;
			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(final IVideo target)
				{
					target.OnVideoReward(EProviders.ADMOB, rewardItem.getType(), rewardItem.getAmount(), self.GetId(), additionalOnRewardParams);
				}
			});
		}
	
		/**
		 * A unit still loading is marked obsolete; a unit holding an ad loads again now; an idle
		 * unit without an ad does nothing and uses the new ID on its next load.
		 */
		@Override
		public void SetPlayerId(String playerId)
		{
			synchronized(this)
			{
				AdUnitId unitId = this.GetId();
				Log.d("AdSystem: Video", "AdMob: Ad unit " + unitId + " received new player ID \"" + playerId + "\".");
				if(this.IsLoading())
				{
					Log.d("AdSystem: Video", "AdMob: Ad unit " + unitId + " was in the process of loading. Marking load result as obsolete.");
					isObsolete = true;
				}
				else if(this.IsLoaded())
				{
					Log.d("AdSystem: Video", "AdMob: Ad unit " + unitId + " was already loaded. Requesting reload.");
					this.Load();
				}
			}
		}
		
		@Override
		public String GetFormat()
		{
			return "Rewarded";
		}
		
		@Override
		public String GetRewardCurrency()
		{
			return rewardCurrency;
		}
		
		@Override
		public float GetRewardAmount()
		{
			return rewardAmount;
		}
		
		@Override
		protected ResponseInfo GetResponseInfo()
		{
			synchronized(this)
			{
				return (ad != null) ? GetRewardedAd().getResponseInfo() : null;
			}
		}
		
		private float rewardAmount;
		private String rewardCurrency;
	}
	
	/**
	 * Interstitial unit using a plain request: there is no player-ID check, no consent extra, no
	 * obsolete handling and no reward, so the reward getters keep the base defaults.
	 */
	private class InterstitialAdUnit extends AdUnit
	{
		InterstitialAdUnit(AdUnitId id)
		{
			super(id);
		}
		
		public InterstitialAd GetInterstitialAd()
		{
			synchronized(this)
			{
				return (InterstitialAd)ad;
			}
		}
	
		@Override
		protected void DoLoad()
		{
			Log.d("AdSystem: Video", "AdMob: Requested interstitial load for id " + GetId());
			final InterstitialAdUnit self = this;
			InterstitialAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(),
									   (new AdRequest.Builder()).build(), new InterstitialAdLoadCallback()
				{
					@Override
					public void onAdLoaded(final InterstitialAd interstitialAd)
					{
						// The ad is stored and its provider recorded under the monitor; the
						// callbacks are attached after the lock is released.
						synchronized(self)
						{
							self.ad = interstitialAd;
							self.isLoading = false;
							RegisterActiveMediatedProvider(GetMediationProviderName());
						}
						interstitialAd.setFullScreenContentCallback(self);
						interstitialAd.setOnPaidEventListener(self);
						final String mediatedProvider = GetMediationProviderName();
						Log.d("AdSystem: Video", "AdMob: Loaded interstitial " + GetId() + " from mediated provider " + mediatedProvider);
	
						iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
							@Override
							public void perform(final IVideo target)
							{
								target.OnVideoLoad(EProviders.ADMOB, self.GetId());
							}
						});
					}
				
					@Override
					public void onAdFailedToLoad(LoadAdError adError)
					{
						synchronized(self)
						{
							self.isLoading = false;
						}
						Log.e("AdSystem: Video", "AdMob: Failed to load interstitial " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());
	
						iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
							@Override
							public void perform(final IVideo target)
							{
								target.OnVideoLoadFailed(EProviders.ADMOB, self.GetId());
							}
						});
					}
				}
			);
		}
	
		@Override
		protected boolean DoShow()
		{
			if(ad != null)
			{
				final String mediatedProvider = GetMediationProviderName();
				Log.d("AdSystem: Video", "AdMob: Opening interstitial " + GetId() + " from " + mediatedProvider + " provider.");
				GetInterstitialAd().show(GetAdSystem().GetActivity());
				return true;
			}
			return false;
		}
		
		@Override
		public String GetFormat()
		{
			return "Interstitial";
		}
		
		@Override
		protected ResponseInfo GetResponseInfo()
		{
			synchronized(this)
			{
				return (ad != null) ? GetInterstitialAd().getResponseInfo() : null;
			}
		}
	}

	/**
	 * Shortens an adapter class name to an upper-case provider label. For example,
	 * com.google.ads.mediation.applovin.AppLovinMediationAdapter keeps AppLovinMediationAdapter
	 * after the last dot, loses Adapter and Mediation, and becomes APPLOVIN. AdMobAdapter and
	 * MobileAds both become ADMOB. A name ending in a dot is left whole, and a null name is
	 * ignored.
	 */
	private void RegisterActiveMediatedProvider(String providerName)
	{
		if(providerName == null) return;
		
		int idx = providerName.lastIndexOf(".");
		if((idx >= 0) && (providerName.length() >= (idx + 2))) providerName = providerName.substring(idx + 1);
		
		String[] skipKeywords = { "MobileAds", "AdMobAdapter" };
		for(int i = 0; i < skipKeywords.length; ++i) if(providerName.equals(skipKeywords[i])){providerName = "AdMob"; break;}
		
		providerName = providerName.replace("Adapter", "");
		providerName = providerName.replace("Mediation", "");
		providerName = providerName.toUpperCase();
		synchronized(activeMediatedProviders)
		{
			activeMediatedProviders.add(providerName);
		}
	}
	
	/**
	 * Holds the ad system's own consent status plus one entry per mediated SDK whose class is
	 * present, and stores the result under one key as a JSON string, not a nested object. Readable
	 * values become YES or NO, read failures give UNKNOWN, and SDKs with no readable status get
	 * N_A.
	 */
	private void WriteGDPRConsentStatusToJson(JSONObject json)
	{
		JSONObject obj = new JSONObject();
		Utils.JSONPut(obj, "AdMob", AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus().GetName());
		
		// AppLovin
		{
			Class<?> applovinClass = null;
			try
			{
				applovinClass = Class.forName("com.applovin.sdk.AppLovinSdk");
			}
			catch(Exception x){}
			if(applovinClass!=null)
			{
				String name = "AppLovin";
				String text = "UNKNOWN";
				try
				{
					Class<?> applovinPrivacyClass = Class.forName("com.applovin.sdk.AppLovinPrivacySettings");
					Method applovinConsentCheckerMethod = applovinPrivacyClass.getMethod("hasUserConsent", Context.class);
					Boolean gdprConsent = (Boolean)applovinConsentCheckerMethod.invoke(null, AdSystem.GetInstance().GetActivity());
					text = gdprConsent ? "YES" : "NO";
				}
				catch(Exception x)
				{
					x.printStackTrace();
					text = "UNKNOWN"; // We'd still like to send this status out!
				}
				Utils.JSONPut(obj, name, text);
			}
		}
		
		// Facebook Audience Network
		{
			Class<?> fanClass = null;
			try
			{
				fanClass = Class.forName("com.facebook.ads.AudienceNetworkAds");
			}
			catch(Exception x){}
			if(fanClass!=null)
			{
				String name = "Facebook Audience Network";
				String text = "N_A";
				Utils.JSONPut(obj, name, text);
			}
		}
		
		// Vungle
		{
			Class<?> vungleClass = null;
			try
			{
				vungleClass = Class.forName("com.vungle.warren.Vungle");
			}
			catch(Exception x){}
			if(vungleClass!=null)
			{
				String name = "Vungle";
				String text = "UNKNOWN";
				try
				{
					// The consent enum's name is translated: OPTED_IN to YES and OPTED_OUT to NO.
					Map<String, String> vungleMappings = new HashMap<>();
					vungleMappings.put("OPTED_IN", "YES");
					vungleMappings.put("OPTED_OUT", "NO");
					Method vungleConsentCheckerMethod = vungleClass.getMethod("getConsentStatus");
					Object vungleConsent = vungleConsentCheckerMethod.invoke(null);
					Class<?> vungleConsentClass = Class.forName("com.vungle.warren.Vungle$Consent");
					Method vungleConsentNameFromObjectMethod = vungleConsentClass.getMethod("name");
					String vungleConsentName = (String)vungleConsentNameFromObjectMethod.invoke(vungleConsent);
					if(vungleConsentName != null) text = vungleMappings.get(vungleConsentName);
				}
				catch(Exception x)
				{
					x.printStackTrace();
					text = "UNKNOWN"; // We'd still like to send this status out!
				}
				Utils.JSONPut(obj, name, text);
			}
		}
		
		// Unity
		{
			Class<?> unityClass = null;
			try
			{
				unityClass = Class.forName("com.unity3d.ads.UnityAds");
			}
			catch(Exception x){}
			if(unityClass!=null)
			{
				String name = "Unity Ads";
				String text = "N_A";
				Utils.JSONPut(obj, name, text);
			}
		}
		
		// ironSource
		{
			Class<?> ironSourceApi = null;
			try
			{
				ironSourceApi = Class.forName("com.ironsource.mediationsdk.IronSource");
			}
			catch(Exception x){}
			if(ironSourceApi!=null)
			{
				String name = "ironSource";
				String text = "N_A";
				Utils.JSONPut(obj, name, text);
			}
		}
		
		// Pangle
		{
			Class<?> pangleClass = null;
			try
			{
				pangleClass = Class.forName("com.bytedance.sdk.openadsdk.api.init.PAGConfig");
			}
			catch(Exception x){}
			if(pangleClass!=null)
			{
				String text = "UNKNOWN";
				try
				{
					// The boxed result is looked up as an Integer key; a value outside 1, 0 and -1
					// keeps UNKNOWN.
					Map<Integer, String> pangleMappings = new HashMap<>();
					pangleMappings.put(1, "YES");
					pangleMappings.put(0, "NO");
					pangleMappings.put(-1, "UNKNOWN");
					Method pangleConsentCheckerMethod = pangleClass.getMethod("getGDPRConsent");
					Object pangleConsent = pangleConsentCheckerMethod.invoke(null);
					if(pangleMappings.containsKey(pangleConsent)) text = pangleMappings.get(pangleConsent);
				}
				catch(Exception x)
				{
					x.printStackTrace();
				}
				Utils.JSONPut(obj, "Pangle", text);
			}
		}
		
		Utils.JSONPut(json, "GDPR consent status", obj.toString());
	}
	
	/**
	 * Reports an SDK version only when both the SDK's version class and its mediation adapter
	 * class can be loaded. Each entry names a static field or a static method; the field wins when
	 * both are non-empty, and a null value is left out.
	 */
	private void WriteMediatedProvidersVersionsToJson(JSONObject json)
	{
		JSONObject obj = new JSONObject();
		
		// Providers of interest.
		class ProviderInfo
		{
			public ProviderInfo(String providerName, String adapterClassName, String versionClassName, String versionFieldName, String versionMethodName)
			{
				this.providerName = providerName;
				this.adapterClassName = adapterClassName;
				this.versionClassName = versionClassName;
				this.versionFieldName = versionFieldName;
				this.versionMethodName = versionMethodName;
			}
			
			public String providerName;
			public String adapterClassName;
			public String versionClassName;
			public String versionFieldName; // Note: mutually exclusive with versionMethodName.
			public String versionMethodName;
		}
		List<ProviderInfo> knownProviders = new ArrayList<>();
		knownProviders.add(new ProviderInfo("AppLovin", "com.google.ads.mediation.applovin.AppLovinMediationAdapter",
												   "com.applovin.sdk.AppLovinSdk", "VERSION", ""));
		knownProviders.add(new ProviderInfo("Facebook Audience Network", "com.google.ads.mediation.facebook.FacebookMediationAdapter",
												   "com.facebook.ads.BuildConfig", "VERSION_NAME", ""));
		knownProviders.add(new ProviderInfo("ironSource", "com.google.ads.mediation.ironsource.IronSourceMediationAdapter",
												   "com.ironsource.mediationsdk.config.VersionInfo", "VERSION", ""));
		knownProviders.add(new ProviderInfo("Pangle", "com.google.ads.mediation.pangle.PangleMediationAdapter",
												   "com.bytedance.sdk.openadsdk.api.init.PAGSdk", "", "getSDKVersion"));
		knownProviders.add(new ProviderInfo("Unity Ads", "com.google.ads.mediation.unity.UnityMediationAdapter",
												   "com.unity3d.ads.BuildConfig", "VERSION_NAME", ""));
		knownProviders.add(new ProviderInfo("Vungle", "com.google.ads.mediation.vungle.VungleMediationAdapter",
												   "com.vungle.warren.BuildConfig", "VERSION_NAME", ""));
		
		// Write versions for providers that have been compiled to the final build.
		for(ProviderInfo pi : knownProviders)
		{
			Class<?> providerClass = null;
			Class<?> adapterClass = null;
			try
			{
				providerClass = Class.forName(pi.versionClassName);
				adapterClass = Class.forName(pi.adapterClassName);
			}
			catch(Exception x){}
			if((providerClass!=null) && (adapterClass!=null))
			{
				try
				{
					String text = null;
					if(!pi.versionFieldName.isEmpty())
					{
						Field versionFld = providerClass.getField(pi.versionFieldName);
						text = (String)versionFld.get(null);
					}
					else if(!pi.versionMethodName.isEmpty())
					{
						Method versionMethod = providerClass.getMethod(pi.versionMethodName);
						text = (String)versionMethod.invoke(null);
					}
					if(text != null) Utils.JSONPut(obj, pi.providerName, text);
				}
				catch(Exception x)
				{
					x.printStackTrace();
				}
			}
		}
		
		Utils.JSONPut(json, "Mediated providers' versions", obj.toString());
	}
	
	/**
	 * Reads the static ADAPTER_VERSION string from each adapter build-config class that can be
	 * loaded; missing classes are skipped and read failures are only printed.
	 */
	private void WriteMediationAdaptersVersionsToJson(JSONObject json)
	{
		JSONObject obj = new JSONObject();
		
		// Providers of interest.
		class AdapterInfo
		{
			public AdapterInfo(String providerName, String versionClassName, String versionFieldName)
			{
				this.providerName = providerName;
				this.versionClassName = versionClassName;
				this.versionFieldName = versionFieldName;
			}
			
			public String providerName;
			public String versionClassName;
			public String versionFieldName;
		}
		List<AdapterInfo> knownProviders = new ArrayList<>();
		knownProviders.add(new AdapterInfo("AppLovin", "com.applovin.mediation.BuildConfig", "ADAPTER_VERSION"));
		knownProviders.add(new AdapterInfo("Facebook Audience Network", "com.google.ads.mediation.facebook.BuildConfig", "ADAPTER_VERSION"));
		knownProviders.add(new AdapterInfo("ironSource", "com.google.ads.mediation.ironsource.BuildConfig", "ADAPTER_VERSION"));
		knownProviders.add(new AdapterInfo("Pangle", "com.google.ads.mediation.pangle.BuildConfig", "ADAPTER_VERSION"));
		knownProviders.add(new AdapterInfo("Unity Ads", "com.google.ads.mediation.unity.BuildConfig", "ADAPTER_VERSION"));
		knownProviders.add(new AdapterInfo("Vungle", "com.vungle.mediation.BuildConfig", "ADAPTER_VERSION"));
		
		// Write versions for providers that have been compiled to the final build.
		for(AdapterInfo ai : knownProviders)
		{
			Class<?> providerClass = null;
			try
			{
				providerClass = Class.forName(ai.versionClassName);
			}
			catch(Exception x){}
			if(providerClass!=null)
			{
				try
				{
					Field versionFld = providerClass.getField(ai.versionFieldName);
					String text = (String)versionFld.get(null);
					Utils.JSONPut(obj, ai.providerName, text);
				}
				catch(Exception x)
				{
					x.printStackTrace();
				}
			}
		}
		
		Utils.JSONPut(json, "Mediation adapters' versions", obj.toString());
	}

	/**
	 * Clears the test-device list first, then registers this device only when the ad system is in
	 * test mode and ADMOB_ENABLE_TEST_ADS equals 1; otherwise testDeviceId is cleared as well.
	 */
	private void RefreshTestModeStatus()
	{
		PassTestDeviceIdToAdMob(null);
		boolean enableTestAdMobAds = false;
		
		if(AdSystem.GetInstance().IsTestMode())
		{
			enableTestAdMobAds = (parameters.containsKey(EKey.ADMOB_ENABLE_TEST_ADS) &&
												 (((Integer)parameters.get(EKey.ADMOB_ENABLE_TEST_ADS)).intValue()==1));
		}

		if(enableTestAdMobAds)
		{
			CalcTestDeviceId();
			PassTestDeviceIdToAdMob(testDeviceId);
		}
		else
		{
			testDeviceId = null;
		}
	}
	
	/**
	 * The test ID is the MD5 digest of the device's ANDROID_ID, hex-encoded and upper-cased; any
	 * failure, including a null ANDROID_ID, leaves testDeviceId null.
	 */
	private void CalcTestDeviceId()
	{
		String device = android.provider.Settings.Secure.getString(
			GetAdSystem().GetActivity().getContentResolver(),
			android.provider.Settings.Secure.ANDROID_ID);
		String deviceId = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(device.getBytes());
			deviceId = Utils.AsHex(digest);
			deviceId = deviceId.toUpperCase();
		}
		catch(Exception e){}
		testDeviceId = deviceId;
	}
	
	/**
	 * Builds a new RequestConfiguration that holds only the test-device list and sets it globally,
	 * replacing the previous one; with no ID, null is passed as the list.
	 */
	private void PassTestDeviceIdToAdMob(String deviceId)
	{
		List<String> testDevices = (deviceId != null) ? Arrays.asList(deviceId) : null;
		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build());
	}

	@Override
	protected void OnDeviceIdGenerated(String gdid)
	{
	}

	@Override
	public void OnPlayerIdSet(String playerId)
	{
	}

	/**
	 * Created on the UI thread in the constructor only when banners are enabled; while null,
	 * BannersShow, BannersHide and BannersRefresh do nothing and BannersGetView returns null.
	 */
	private AdView adMobView = null;
	private final Set<WeakReference<Banners.IBanners>> iBannersListeners = new HashSet<>();
	private boolean bannerAvailable = false;
	private final Delegates<IVideo> iVideoListeners = new Delegates<>();
	/**
	 * Guarded by its own monitor; holds the upper-case labels produced by
	 * RegisterActiveMediatedProvider.
	 */
	private final Set<String> activeMediatedProviders = new HashSet<>();
	/**
	 * Creates units by category: a category containing interstitial in any case, such as
	 * Interstitial_Main, gets an InterstitialAdUnit, and every other one gets a RewardedVideoUnit.
	 */
	private final AdUnitsService adUnitsService = new AdUnitsService()
	{
		@Override
		public AdUnit CreateAdUnit(AdUnitId id)
		{
			if(id.GetCategory().toLowerCase().contains("interstitial"))
				return new InterstitialAdUnit(id);
			else
				return new RewardedVideoUnit(id);
		}
		
		@Override
		public void OnPlayerIdChanged(String playerId)
		{
			// The shared playerId is updated before the base implementation runs, so units that
			// load again as a result read the new value.
			AdMob.this.playerId = playerId;
			Log.d("AdSystem: Video", "AdMob: Updated player ID to \"" + AdMob.this.playerId + "\".");
			super.OnPlayerIdChanged(playerId);
		}
	};
	
	private String playerId = null;
	private String appId = null;
	private volatile String testDeviceId = null;
	private boolean initialized = false;
	/**
	 * Turned off only when VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS equals 1; while true, rewarded
	 * loads are refused as long as playerId is null.
	 */
	private boolean usePlayerIdForRewards = true;
}
