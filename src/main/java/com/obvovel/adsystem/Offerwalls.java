/*
 * Routes offerwall calls to one of several provider services built from the module parameters.
 * Refresh selects the provider named in the refresh data and asks it to refresh, Show opens that
 * provider, and provider events are relayed to the listener through the ad system's callback
 * queue. Release unregisters the relay and empties the provider list.
 */
package com.obvovel.adsystem;

import android.util.Log;

import com.obvovel.adsystem.modulesservices.IOfferwallsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Offerwalls extends Module
{
	private static final String TAG = "AdSystem: Offerwalls";
	
	public interface IOfferwalls
	{
		void OnOfferwallsPointsReceived(Parameters.EProviders provider, int amount);
		void OnOfferwallsShow(Parameters.EProviders provider);
		void OnOfferwallsHide(Parameters.EProviders provider);
	}
	final IOfferwalls listener;
	
	/**
	 * Registered on every provider; each event is relayed through AddCallback, and the null check
	 * on listener happens when the callback runs.
	 */
	private final IOfferwalls providersListener = new IOfferwalls()
	{
		@Override
		public void OnOfferwallsPointsReceived(final Parameters.EProviders provider, final int amount)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
					{
						listener.OnOfferwallsPointsReceived(provider, amount);
					}
				}
			});
		}
		
		@Override
		public void OnOfferwallsShow(final Parameters.EProviders provider)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
					{
						listener.OnOfferwallsShow(provider);
					}
				}
			});
		}
		
		@Override
		public void OnOfferwallsHide(final Parameters.EProviders provider)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
					{
						listener.OnOfferwallsHide(provider);
					}
				}
			});
		}
	};
	
	/**
	 * Starts as an empty array so the loops in Release never see null.
	 */
	private IOfferwallsService[] offerwalls = new IOfferwallsService[0];
	private IOfferwallsService currentOfferwall = null;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	public Offerwalls(Communicator communicator, IOfferwalls listener, Map<Integer, Object> parameters)
	{
		super(communicator, "Offerwalls");
		
		this.listener = listener;
		
		List<IOfferwallsService> providers = Provider.BuildAll(Parameters.EModule.OFFERWALLS, parameters, IOfferwallsService.class);
		
		offerwalls = providers.toArray(new IOfferwallsService[providers.size()]);
		
		for(IOfferwallsService service : offerwalls)
		{
			service.OfferwallsAddListener(providersListener);
		}
		
		PostInit();
	}
	
	@Override
	public void Release()
	{
		for(IOfferwallsService service : offerwalls)
		{
			service.OfferwallsRemoveListener(providersListener);
		}
		
		currentOfferwall = null;
		offerwalls = new IOfferwallsService[0];
		
		super.Release();
	}
	
	/**
	 * False when no provider is selected or the provider reports it could not show.
	 */
	public boolean Show()
	{
		return currentOfferwall != null && currentOfferwall.OfferwallsShow();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void Refresh(int cacheTTL, JSONObject params)
	{
		String provider = params.optString("Offerwall");
		
		// The selection is cleared first, so an unknown name leaves none and Show returns false.
		currentOfferwall = null;
		for(IOfferwallsService offerwall : offerwalls)
		{
			// Each service is cast to Provider for the match, so every built service must be one.
			if(((Provider) offerwall).RespondsTo(provider))
			{
				currentOfferwall = offerwall;
				break;
			}
		}
		
		if(currentOfferwall == null)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.e(TAG, "System received request for Offerwalls from unknown provider: " + provider);
			}
		}
		else
		{
			currentOfferwall.Refresh();
		}
	}
	
	@Override
	protected void RefreshFromCache(JSONObject params, long sourceTime, long freshTime)
	{
		// Cached data is handled the same as a fresh refresh; both times are unused.
		Refresh(0, params);
	}
	
	@Override
	protected JSONObject BuildRefreshQuery(int cacheTime, JSONObject params, boolean common)
	{
		// Only the common query gets the providers' extensions.
		if(common)
		{
			Utils.JSONExtendParams(params, offerwalls);
		}
		
		return params;
	}
}
