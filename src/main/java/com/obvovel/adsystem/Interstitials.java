package com.obvovel.adsystem;

import android.util.Log;

import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This module provides publishers a way to collect revenue from inter-banners (banners placed between game levels for example).
 */
public class Interstitials
	extends Module
{
	/** Callback interface to receive inter-banner events */
	public interface IInterstitials
	{
		/**
		 * Inter-banner loading started
		 * @param provider	where this event occurred
		 * */
		void OnInterstitialsLoadStarted			(Parameters.EProviders provider);

		/**
		 * Inter-banner loading is either completed or skipped.
		 * @param provider	where this event occurred
		 * */
		void OnInterstitialsLoadCompleted		(Parameters.EProviders provider);

		/**
		 * Inter-banner failed to load.
		 * @param provider	where this event occurred
		 * */
		void OnInterstitialsLoadFailed			(Parameters.EProviders provider);

		/**
		 * Inter-banner shown to the user.
		 * @param provider	where this event occurred
		 * */
		void OnInterstitialsShow				(Parameters.EProviders provider);

		/**
		 * Inter-banner hidden.
		 * @param provider	where this event occurred
		 * */
		void OnInterstitialsHide				(Parameters.EProviders provider);
	}

	private static final String TAG = "AdSystem: Interstitials";

	final IInterstitials listener;

	/**
	 * Inner state of inter-banners object.
	 */
	private enum InterstitialStatus
	{
		NONE, LOADING, PREPARED, BEING_DISPLAYED
	}

	private InterstitialStatus interstitialStatus = InterstitialStatus.NONE;

	private IInterstitialsService currentInterstitial = null;

	private IInterstitialsService[] interstitials = new IInterstitialsService[0];

	private IInterstitials providersListener = new IInterstitials()
	{
		public void OnInterstitialsLoadStarted(final Parameters.EProviders provider)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if (listener != null)
						listener.OnInterstitialsLoadStarted(provider);
				}
			});
		}

		public void OnInterstitialsLoadCompleted(final Parameters.EProviders provider)
		{
			// Status is set before the callback is queued, so Show can succeed as soon as the
			// listener hears of completion. Only the current provider's completion counts; one
			// switched away from by a refresh while loading does not prepare its successor.
			if (currentInterstitial != null && ((Provider)currentInterstitial).GetId() == provider.asInt())
				interstitialStatus = InterstitialStatus.PREPARED;
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if (listener != null)
						listener.OnInterstitialsLoadCompleted(provider);
				}
			});
		}

		public void OnInterstitialsLoadFailed(final Parameters.EProviders provider)
		{
			if (currentInterstitial != null && ((Provider)currentInterstitial).GetId() == provider.asInt())
				interstitialStatus = InterstitialStatus.NONE;
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if (listener != null)
						listener.OnInterstitialsLoadFailed(provider);
				}
			});
			// After a failure the current provider is retried in 15000 ms; when it was the one that
			// failed, status is NONE by then, so Load does not skip it.
			Communicator().PushTask(new Runnable()
			{
				public void run()
				{
					Load(currentInterstitial);
				}
			}, 15000);
		}

		public void OnInterstitialsShow(final Parameters.EProviders provider)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if (listener != null)
						listener.OnInterstitialsShow(provider);
				}
			});
		}

		public void OnInterstitialsHide(final Parameters.EProviders provider)
		{
			// Status must be NONE before Load, or Load would see the same provider still busy and
			// return.
			interstitialStatus = InterstitialStatus.NONE;
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if(listener != null)
						listener.OnInterstitialsHide(provider);
				}
			});
			// Reloading right after hide keeps an inter-banner prepared for the next Show.
			Load(currentInterstitial);
		}
	};

	/**
	 * Constructor
	 * @param listener Callback interface to receive inter-banner events
	 */
	public Interstitials(Communicator comm, final IInterstitials listener, Map<Integer, Object> parameters)
	{
		super(comm, "Interstitials");
		this.listener = listener;
		List<IInterstitialsService> lst = Provider.BuildAll(Parameters.EModule.INTERSTITIALS, parameters, IInterstitialsService.class);
		interstitials = lst.toArray(new IInterstitialsService[lst.size()]);
		for (IInterstitialsService it : interstitials)
		{
			it.InterstitialAddListener(providersListener);
		}
		PostInit();
	}

	/** @copydoc Module::Release */
	@Override
	public void Release()
	{
		for (IInterstitialsService it : interstitials)
			it.InterstitialRemoveListener(providersListener);
		// Resetting state and emptying the array keeps a later Show or Refresh from reaching a
		// provider whose listener was removed.
		interstitialStatus = InterstitialStatus.NONE;
		currentInterstitial = null;
		interstitials = new IInterstitialsService[0];
		super.Release();
	}

	/**
	 * Show inter-banner if one is loaded
	 * @return true if inter-banner started to be shown, false otherwise
	 */
	public boolean Show()
	{
		if (interstitialStatus == InterstitialStatus.PREPARED &&
				currentInterstitial != null)
		{
			interstitialStatus = InterstitialStatus.BEING_DISPLAYED;
			currentInterstitial.InterstitialShow();
			return true;
		}
		return false;
	}

	/**
	 * Start loading inter-banner from provider
	 * @param interstitial Inter-banner to load
	 */
	private void Load(IInterstitialsService interstitial)
	{
		// A repeat request for the current provider is ignored while it is loading, prepared or
		// shown, which keeps a shown banner from being reloaded.
		if (interstitial == currentInterstitial &&
				interstitialStatus != InterstitialStatus.NONE)
			return;

		currentInterstitial = interstitial;
		// A null service leaves currentInterstitial null and the status unchanged, so Show returns
		// false until a known provider is selected.
		if (currentInterstitial != null)
		{
			interstitialStatus = InterstitialStatus.LOADING;
			currentInterstitial.InterstitialLoad();
		}
	}

	/** @copydoc Module::Refresh */
	@Override protected void Refresh(int id, JSONObject data)
	{
		String feature = data.optString("Feature");
		IInterstitialsService service = null;
		for (IInterstitialsService it : interstitials)
		{
			// The first provider whose RespondsTo matches the Feature string is used; if none
			// matches, service stays null.
			if (((Provider)it).RespondsTo(feature))
			{
				service = it;
				break;
			}
		}
		if (service == null && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.e(TAG, "System received request for interstitial from unknown provider: " + feature);
		//interstitial should be valid even if not set to any banner.
		Load(service);
	}

	/** @copydoc Module::RefreshFromCache */
	@Override protected void RefreshFromCache(JSONObject data, long time, long consumeAfter)
	{
		//there is no point of storing banner that couldn't be shown. So simply refresh like we've just got the query.
		Refresh(0, data);
	}

	/** @copydoc Module::BuildRefreshQuery */
	@Override protected JSONObject BuildRefreshQuery(int id, JSONObject data, boolean cache)
	{
		if (cache)
		{
			Utils.JSONExtendParams(data, interstitials);
		}
		return data;
	}
}
