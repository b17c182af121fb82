/*
 * Connects the ad system to the Adjust SDK, so that named app events and purchases are tracked as
 * Adjust events. The Factory builds a provider when an app token is configured. The constructor
 * configures the SDK, registers for internal events, and sets player ID, test mode and push token
 * as session data. It also starts the session by calling OnResume on the UI thread. Event names
 * are resolved to Adjust tokens through a map that UpdateEventKeys swaps under tokensLock.
 * GetParameters reports the current setup as JSON.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.obvovel.adsystem.Utils.JSONEmptyIfNull;
import static com.obvovel.adsystem.Utils.JSONParse;
import static com.obvovel.adsystem.Utils.JSONPut;

class Adjust extends Provider
	implements AdSystem.IAdSystemNotification, Communicator.IInternalCommunicatorEvents, IEventsService {
	static private final String TAG = "AdSystem: Adjust";
	
	public static class Factory implements Provider.Factory {
		public Provider Build(final Map<Integer, Object> parameters, int parametersBase) {
			// A missing app token makes the factory yield null instead of a provider, so Adjust is
			// never initialised without a token.
			if(parameters.get(EKey.ADJUST_APP_TOKEN) == null) return null;
			
			return new Adjust(parameters);
		}
	}
	
	private String environment = null;
	private String playerId = null;
	
	/**
	 * Maps event names to Adjust event tokens. UpdateEventKeys replaces this reference with the
	 * caller's map rather than copying it, and every read and write is guarded by tokensLock.
	 */
	private Map<String, String> eventTokens = new HashMap<>();
	private final Object tokensLock = new Object();
	
	private Adjust(Map<Integer, Object> parameters) {
		super(EProviders.ADJUST.GetName());
		
		this.parameters = parameters;
		
		GetAdSystem().GetCommunicator().AddInternalEventsListener(this);
		
		// Sandbox is chosen only when the key exists and holds exactly 1. An absent key, or a
		// value such as 0 or 2, selects production.
		final boolean useSandboxEnvironment = parameters.containsKey(EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) && (Integer)parameters.get(EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) == 1;
		final String appToken = (String)parameters.get(EKey.ADJUST_APP_TOKEN);
		
		environment = useSandboxEnvironment ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(GetAdSystem().GetActivity(), appToken, environment);
		config.setLogLevel(LogLevel.VERBOSE);
		
		// Player ID and test mode are applied as session callback parameters before
		// Adjust.onCreate runs. OnPlayerIdSet also stores the ID in the field that GetParameters
		// reads.
		final String playerId = GetAdSystem().GetPlayerId();
		if (playerId != null) OnPlayerIdSet(playerId);
		
		OnTestModeChanged(GetAdSystem().IsTestMode());
		
		com.adjust.sdk.Adjust.onCreate(config);
		// Posts one Adjust.onResume to the UI thread right after onCreate, so tracking starts
		// without waiting for the next lifecycle OnResume.
		GetAdSystem().GetActivity().runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					OnResume();
				}
			}
		);
		
		final String remotePushNotificationsToken = GetAdSystem().GetRemotePushNotificationsToken();
		if (remotePushNotificationsToken != null) {
			OnRemotePushNotificationsTokenSet(remotePushNotificationsToken);
		}
	}
	
	/**
	 * Events whose name has no token in eventTokens are logged by getEventTokenFromName and
	 * dropped here without being tracked.
	 */
	public void SendEvent(String eventName, final Map<String, String> eventParameters, Map<String, Object> bundle) {
		String eventToken = getEventTokenFromName(eventName);
		if (eventToken == null) return;
		
		AdjustEvent event = new AdjustEvent(eventToken);
		
		// A purchase needs both the product and transaction parameters. If either is missing, the
		// method logs and returns, so no event is tracked.
		if ( eventName.equals("Purchase")) {
			if(!eventParameters.containsKey("product")) {
				Log.e(TAG, "Received purchase event without product parameter. Not registering event.");
				return;
			}
			if(!eventParameters.containsKey("transaction")) {
				Log.e(TAG, "Received purchase event without transaction parameter. Not registering event.");
				return;
			}
			
			final String productString = eventParameters.get("product");
			final JSONObject product = JSONParse(productString);
			
			if (product == null) {
				Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + productString + "\". Not registering event.");
				return;
			}
			
			Double value = null;
			String currency = null;
			
			// Micros are converted to currency units, for example 4990000 becomes 4.99. If either
			// key is missing, the JSONException leaves value null and the string-price fallback
			// below runs.
			try {
				final double valueAsMicros = product.getDouble("price_amount_micros");
				currency = product.getString("price_currency_code");
				value = valueAsMicros / 1000000.0;
			} catch(JSONException ignored) {}
			
			if (value == null) {
				final String priceString = product.optString("price", "");
				
				// The fallback needs a store country code to parse the price string. Without one
				// the whole purchase is dropped.
				if(!eventParameters.containsKey("store_country_code")) {
					Log.e(TAG, "Received Amazon purchase event without store country code parameter. Not registering event.");
					return;
				}
				final String storeCountryCode = eventParameters.get("store_country_code");
				
				try {
					final Utils.PriceParser.Price price = Utils.PriceParser.Parse(priceString, storeCountryCode);
					value = price.GetValue();
					currency = price.GetCurrency();
				}
				catch (InvalidParameterException e) {
					// If the price string cannot be parsed, revenue is recorded as 0.0 with
					// currency still null, and the raw price is kept as a callback parameter.
					value = 0.0;
					event.addCallbackParameter("revenue_string", priceString);
				}
			}
			
			event.setRevenue(value, currency);
			
			String transactionId = null;
			String productId = null;
			// optString returns an empty string for absent keys, which triggers the fallback to
			// receiptId and sku. If the transaction JSON does not parse, no order ID or sku is
			// attached, but the event is still tracked with its revenue.
			final JSONObject transaction = JSONParse(eventParameters.get("transaction"));
			if (transaction != null) {
				transactionId = transaction.optString("orderId");
				productId = transaction.optString("productId");
				
				//check if amazon transaction using regular structure
				if (transactionId.isEmpty()) transactionId = transaction.optString("receiptId");
				if (productId.isEmpty()) productId = transaction.optString("sku");
				
				event.setOrderId(transactionId);
				event.addCallbackParameter("transaction_id", transactionId);
				event.addCallbackParameter("sku", productId);
				event.addPartnerParameter("sku", productId);
			}
			
			// value is non-null on every path that reaches here, so the %.2f format does not
			// receive null.
			Log.d(TAG, String.format("Registering %s event. Token: \"%s\", revenue: %.2f, currency: \"%s\", sku: \"%s\", transaction ID: \"%s\"", "purchase", eventToken, value, currency, productId, transactionId));
		}
		else {
			// For non-purchase events, each parameter is sent twice: once as a callback parameter
			// and once as a partner parameter, under the same key.
			for(Map.Entry<String, String> parameter : eventParameters.entrySet()) {
				event.addCallbackParameter(parameter.getKey(), parameter.getValue());
				event.addPartnerParameter(parameter.getKey(), parameter.getValue());
			}
			
			Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\", parameters: %s", eventName, eventToken, (new JSONObject(eventParameters)).toString()));
		}
		
		com.adjust.sdk.Adjust.trackEvent(event);
	}
	
	public void SetSessionParameter(String name, String value) {
		Log.d(TAG, String.format("Registering session parameter \"%s\" with value \"%s\"", name, value));
		com.adjust.sdk.Adjust.addSessionCallbackParameter(name, value);
	}
	
	/**
	 * Swaps the whole token map. Events sent afterwards look up names only in the new map.
	 */
	public void UpdateEventKeys(Map<String, String> eventKeys) {
		synchronized (tokensLock) {
			eventTokens = eventKeys;
		}
	}
	
	private String getEventTokenFromName(final String eventName) {
		String eventToken = null;
		
		synchronized (tokensLock) {
			eventToken = eventTokens.get(eventName);
		}
		
		if (eventToken == null) {
			Log.e(TAG, String.format("Tried to send non-existent event \"%s\"!", eventName));
		}
		
		return eventToken;
	}
	
	/**
	 * Builds a diagnostic snapshot on top of the given JSON. Values that are not yet available,
	 * such as the Adjust device ID or the player ID, are reported as "-".
	 */
	@Override
	protected JSONObject GetParameters(final JSONObject parameters) {
		JSONObject parametersJSON = JSONEmptyIfNull(parameters);
		
		JSONPut(parametersJSON, "App token", this.parameters.get(EKey.ADJUST_APP_TOKEN));
		
		synchronized (tokensLock) {
			JSONPut(parametersJSON, "Event tokens", eventTokens);
		}
		
		JSONPut(parametersJSON, "Environment", environment);
		
		String adjustDeviceId = com.adjust.sdk.Adjust.getAdid();
		if (adjustDeviceId == null) {
			adjustDeviceId = "-";
		}
		
		Log.d(TAG, String.format("Adjust device ID: %s", adjustDeviceId));
		JSONPut(parametersJSON, "Adjust device ID", adjustDeviceId);
		
		String playerId = null;
		if (this.playerId != null) {
			playerId = this.playerId;
		} else {
			playerId = "-";
		}
		JSONPut(parametersJSON, "Player ID", playerId);
		
		JSONPut(parametersJSON, "Version", com.adjust.sdk.Adjust.getSdkVersion());
		
		JSONPut(parametersJSON, "Status", com.adjust.sdk.Adjust.isEnabled() ? "enabled" : "disabled");
		
		String signatureSDKVersion = "-";
		
		// The signature library is looked up by reflection. If the class or its static getVersion
		// method cannot be found or invoked, or the call returns null, the version stays "-".
		Class<?> signerClass = null;
		Method getVersionMethod = null;
		try {
			signerClass = Class.forName("com.adjust.sdk.sig.Signer");
		} catch (Exception ignored) {}
		
		if (signerClass != null) {
			try {
				getVersionMethod = signerClass.getMethod("getVersion");
				Object result = getVersionMethod.invoke(null);
				if (result != null) {
					signatureSDKVersion = (String)result;
				}
			} catch (Exception ignored) {}
		}
		
		JSONPut(parametersJSON, "Signature SDK version", signatureSDKVersion);
		
		WriteConnectedModulesToJson(parametersJSON);
		
		return parametersJSON;
	}
	
	@Override
	protected void OnDeviceIdGenerated(final String uniqueDeviceId) {
	
	}
	
	/**
	 * Overwrites any earlier "pid" session parameter, so the latest player ID is the one attached
	 * to the events that follow.
	 */
	public void OnPlayerIdSet(final String playerId) {
		Log.d(TAG, "OnPlayerIdSet: Updated player ID to \"" + playerId + "\".");
		this.playerId = playerId;
		
		com.adjust.sdk.Adjust.addSessionCallbackParameter("pid", playerId);
	}
	
	public void OnAdvertisingIdReceived() {}
	
	public void OnRemotePushNotificationsTokenSet(final String token) {
		com.adjust.sdk.Adjust.setPushToken(token, GetAdSystem().GetActivity());
	}
	
	/**
	 * Test mode adds the "adsystem_test" session parameter with value "1", and leaving test mode
	 * removes it.
	 */
	public void OnTestModeChanged(final boolean testMode) {
		if (testMode) com.adjust.sdk.Adjust.addSessionCallbackParameter("adsystem_test", "1");
		else com.adjust.sdk.Adjust.removeSessionCallbackParameter("adsystem_test");
	}
	
	//AdSystem stuff
	public void OnCreate() {}
	public void OnStart() {}
	/**
	 * Lifecycle resume and pause are forwarded to Adjust so it can track session time. The other
	 * lifecycle hooks do nothing.
	 */
	public void OnResume() {
		com.adjust.sdk.Adjust.onResume();
	}
	public void OnPause() {
		com.adjust.sdk.Adjust.onPause();
	}
	public void OnStop() {}
	public void OnDestroy() {}
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
	
	@Override
	public void SendEvent(int id, int value) {
	
	}
	
	@Override
	public void SendEvent(String event) {
		String eventToken = getEventTokenFromName(event);
		if (eventToken == null) return;
		
		Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\"", event, eventToken));
		
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		com.adjust.sdk.Adjust.trackEvent(adjustEvent);
	}
}
