/*
 * Events go out by name alone, by name with two maps (the event's own parameters and
 * provider-specific ones), or as a numeric id and value. Session parameters and event keys are set
 * separately.
 */
package com.obvovel.adsystem.modulesservices;

import java.util.Map;

//! A provider that receives the Events module's events.
public interface IEventsService
{
	void SendEvent(String eventName);
	void SendEvent(String eventName, Map<String, String> eventParameters, Map<String, Object> providerParameters);
	void SendEvent(int eventSpecialId, int eventSpecialValue);
	void SetSessionParameter(String name, String value);
	void UpdateEventKeys(Map<String, String> eventKeys);
}
