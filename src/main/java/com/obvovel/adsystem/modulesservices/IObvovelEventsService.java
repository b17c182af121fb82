/*
 * Events are read with GetEvents and handed back to ConsumeEvents as a separate step. The provider
 * also holds a store locale string.
 */
package com.obvovel.adsystem.modulesservices;

import org.json.JSONObject;

//! The Obvovel events provider: it batches events that go to the backend with the refresh query.
public interface IObvovelEventsService
{
	JSONObject GetEvents();
	void ConsumeEvents(JSONObject events);
	String GetStoreLocale();
	void SetStoreLocale(String locale);
}
