/*
 * Each module keeps its Communicator and name for its whole life. Every backend helper here
 * (Connection, OpenSession, IsTestMode) goes through that one Communicator. Release hands the same
 * instance to RemoveModule that PostInit handed to SetModule.
 */
package com.obvovel.adsystem;

import org.json.JSONObject;

/**
 * Base of the ad system's modules. PostInit joins a module to its Communicator, which then calls
 * the hooks below (start, language, backend replies and the refresh query); a module overrides
 * only the hooks it needs.
 */
public abstract class Module
{
	private final Communicator communicator;
	private final String name;

	public Module(Communicator communicator, String name)
	{
		this.communicator = communicator;
		this.name = name;
	}

	//! Called at the end of a subclass constructor, once the module is ready for the hooks.
	protected void PostInit()
	{
		// Calling this from the base constructor instead would hand out this before the subclass's
		// own fields were set.
		communicator.SetModule(this);
	}

	public void Release()
	{
		// Pairs with PostInit, passing the same instance the other way.
		communicator.RemoveModule(this);
	}

	protected Communicator Communicator()
	{
		return communicator;
	}

	protected Connection Connection()
	{
		return communicator.DefaultConnection();
	}

	protected Session OpenSession()
	{
		return Connection().OpenSession();
	}

	protected AdSystem GetAdSystem()
	{
		// Reaches the process-wide instance directly, not through this module's Communicator.
		return AdSystem.GetInstance();
	}

	protected boolean IsTestMode()
	{
		return communicator.IsTestMode();
	}

	public String GetName()
	{
		return name;
	}

	protected void Start() {}
	protected void OnLanguageChanged(String language) {}
	protected void Refresh(int refreshIndex, JSONObject response) {}
	protected void RefreshFailed(int refreshIndex) {}
	protected void RefreshFromCache(JSONObject response, long savedOn, long savedUptime) {}
	/**
	 * The default returns the query unchanged. A module with nothing to add to a refresh therefore
	 * passes the query on exactly as it came in.
	 */
	protected JSONObject BuildRefreshQuery(int refreshIndex, JSONObject query, boolean testMode)
	{
		return query;
	}
}
