/*
 * Routes events to the providers built for the events module, matching each call to a provider by
 * its numeric id and logging the attempt and the outcome. The Obvovel provider gets extra
 * handling: its queued events ride along in refresh queries, and the batch sent is kept with its
 * query id until that query's response or failure arrives. At most one batch is unconfirmed at a
 * time, and ConsumeEvents runs only when the matching response comes back. Each response's
 * "adkeys" object hands event keys to the providers it names, and every other provider gets an
 * empty map.
 */
package com.obvovel.adsystem;

import android.util.Log;

import com.obvovel.adsystem.Parameters.ELogLevels;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Events extends Module
{
  private static final String TAG = "AdSystem: Events";

  public Events(Communicator communicator, Map<Integer, Object> parameters)
  {
    super(communicator, "Events");
    List<IEventsService> services = Provider.BuildAll(Parameters.EModule.EVENTS, parameters, IEventsService.class);
    eventServices = services.toArray(new IEventsService[services.size()]);
    for (IEventsService service : eventServices)
    {
      // Every service is cast to Provider, so each one must also extend it. Only the first service
      // with the Obvovel id is kept.
      if (((Provider)service).GetId() == EProviders.OBVOVEL.asInt())
      {
        obvovel = (IObvovelEventsService)service;
        break;
      }
    }

    // PostInit runs last, once eventServices and obvovel are set.
    PostInit();
  }

  @Override
  public void Release()
  {
    // An empty array rather than null keeps the loops working: later sends find no provider and
    // log a failure.
    eventServices = new IEventsService[0];
    obvovel = null;

    super.Release();
  }

  /**
   * Only the first service whose id matches gets the event, and success is logged before delivery.
   * An id with no service logs a warning and drops the event.
   */
  public void SendEvent(String eventName, int targetProviderId)
  {
    LogEventAttempt(EProviders.fromInt(targetProviderId), eventName, null);

    for (IEventsService service : eventServices)
    {
      if (((Provider)service).GetId() == targetProviderId)
      {
        LogEventSuccess(EProviders.fromInt(targetProviderId), eventName);
        service.SendEvent(eventName);
        return;
      }
    }

    LogEventFailure(EProviders.fromInt(targetProviderId), eventName);
  }

  /**
   * Routing matches the single-name overload. eventParams are logged, while providerParams go to
   * the service without being logged.
   */
  public void SendEvent(int targetProviderId, String eventName, Map<String, String> eventParams, Map<String, Object> providerParams)
  {
    LogEventAttempt(EProviders.fromInt(targetProviderId), eventName, eventParams);

    for (IEventsService service : eventServices)
    {
      if (((Provider)service).GetId() == targetProviderId)
      {
        LogEventSuccess(EProviders.fromInt(targetProviderId), eventName);
        service.SendEvent(eventName, eventParams, providerParams);
        return;
      }
    }

    LogEventFailure(EProviders.fromInt(targetProviderId), eventName);
  }

  /**
   * Numeric special events go only to the Obvovel provider. The value is logged under the key
   * "count".
   */
  public void SendEvent(int eventSpecialId, int eventSpecialValue)
  {
    // For example, SendEvent(7, 3) logs event "7" with parameters {"count":"3"}.
    LogEventAttempt(EProviders.OBVOVEL, Integer.toString(eventSpecialId), Collections.singletonMap("count", Integer.toString(eventSpecialValue)));

    // obvovel is null when no Obvovel provider was built, or after Release.
    if (obvovel != null)
    {
      LogEventSuccess(EProviders.OBVOVEL, Integer.toString(eventSpecialId));
      ((IEventsService)obvovel).SendEvent(eventSpecialId, eventSpecialValue);
    }
    else
    {
      LogEventFailure(EProviders.OBVOVEL, Integer.toString(eventSpecialId));
    }
  }

  public void SetSessionParameter(int providerId, String paramName, String paramData)
  {
    for (IEventsService service : eventServices)
    {
      Provider provider = (Provider)service;
      // As in SendEvent, the first matching id wins.
      if (provider.GetId() == providerId)
      {
        Log.d(TAG, String.format("Session parameter \"%s\" passed to %s provider.", paramName, provider.GetName()));
        service.SetSessionParameter(paramName, paramData);
        return;
      }
    }

    Log.w(TAG, String.format("Couldn't pass session parameter \"%s\" to %s. No such event provider could be found.", paramName, EProviders.fromInt(providerId)));
  }

  public void SetStoreLocale(String locale)
  {
    if (obvovel != null)
    {
      // The stored locale is sent as "sc" together with any event batch in BuildRefreshQuery.
      obvovel.SetStoreLocale(locale);
    }
    else
    {
      // The missing-provider error is logged only in test mode with every log level enabled.
      if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL))
      {
        Log.e(TAG, "Could not set store locale for communicator, Obvovel provider does not exist.");
      }
    }
  }

  @Override
  protected void Refresh(int queryId, JSONObject response)
  {
    synchronized(this)
    {
      // queryId 0 comes from a cached response and never confirms a batch. A live query confirms
      // only if its id is the one recorded when the batch was attached.
      if (queryId != 0)
      {
        if (queryId == consumingEventsId)
        {
          if (consumingEvents != null && obvovel != null) obvovel.ConsumeEvents(consumingEvents);

          // Clearing the pair lets BuildRefreshQuery attach the next batch.
          consumingEvents = null;
          consumingEventsId = 0;
        }
      }
    }

    // Event keys are parsed outside the lock for every response, cached or live.
    ParseEventKeys(response);
  }

  @Override
  protected void RefreshFailed(int queryId)
  {
    synchronized (this)
    {
      // A failure of another query leaves the pending batch alone. On a match ConsumeEvents is not
      // called, so the batch is forgotten and the next query sends whatever GetEvents returns
      // then.
      if (queryId != consumingEventsId)
        return;

      consumingEvents = null;
      consumingEventsId = 0;
    }
  }

  @Override
  protected void RefreshFromCache(JSONObject response, long querySentTime, long sysTimeServ)
  {
    // Id 0 lets a cached response update event keys without confirming any pending batch.
    Refresh(0, response);
  }

  protected JSONObject BuildRefreshQuery(int queryId, JSONObject jsonQuery, boolean arrayQuery)
  {
    synchronized(this)
    {
      // While a batch is pending no new events are attached. Null or empty event sets are not
      // tracked, and "sc" is sent only alongside events.
      if (consumingEvents == null)
      {
        if (obvovel != null)
        {
          JSONObject events = obvovel.GetEvents();
          if (events != null && events.length() > 0)
          {
            consumingEvents = events;
            consumingEventsId = queryId;

            Utils.JSONPut(jsonQuery, "events", events);
            Utils.JSONPut(jsonQuery, "sc", obvovel.GetStoreLocale());
          }
        }
      }
    }

    // Only array queries pass every event service to Utils.JSONExtendParams.
    if (arrayQuery)
      Utils.JSONExtendParams(jsonQuery, eventServices);

    return jsonQuery;
  }

  private void ParseEventKeys(JSONObject response)
  {
    // Without an "adkeys" object, no service is updated at all.
    JSONObject event_keys = response.optJSONObject("adkeys");
    if (event_keys != null)
    {
      @SuppressWarnings("unchecked")
      Iterator<String> it = event_keys.keys();

      List<String> recieved_event_keys = new ArrayList<String>();

      while (it.hasNext())
      {
        String provider_name = it.next();

        for (IEventsService service : eventServices)
        {
          Provider provider = (Provider) service;
          // Each key goes to the first service that responds to it. Received names are recorded by
          // GetName, not by the response key.
          if (provider.RespondsTo(provider_name))
          {
            recieved_event_keys.add(provider.GetName());

            // A value that is not a JSON object gives null here, which becomes an empty map.
            JSONObject provider_event_keys = event_keys.optJSONObject(provider_name);
            service.UpdateEventKeys(ConvertEventKeysToMap(provider_event_keys));

            break;
          }
        }
      }

      // Services named by no key get an empty map. Example: with services A and B and "adkeys"
      // {"a":{"k":"v"}}, where only A responds to "a", A gets {k=v} and B gets {}.
      for (IEventsService service : eventServices)
      {
        if (!recieved_event_keys.contains(((Provider) service).GetName()))
        {
          service.UpdateEventKeys(ConvertEventKeysToMap(null));
        }
      }
    }
  }

  /**
   * null yields an empty map. optString turns non-string values into text, and entries whose text
   * is empty are dropped, so {"x":"id","y":""} becomes {x=id}.
   */
  private Map<String, String> ConvertEventKeysToMap(JSONObject event_keys)
  {
    Map<String, String> map = new HashMap<String, String>();
    if (event_keys == null)
      return map;

    @SuppressWarnings("unchecked")
    Iterator<String> keys_iter = event_keys.keys();

    while (keys_iter.hasNext())
    {
      String key = keys_iter.next();
      String value = event_keys.optString(key);
      if (!value.isEmpty())
        map.put(key, value);
    }

    return map;
  }

  private void LogEventAttempt(EProviders targetProvider, String eventName, Map<String, String> params)
  {
    String logStr = String.format("Trying to send event \"%s\" to %s.", eventName, targetProvider.GetName());
    // Parameters are appended as a JSON object only when a map is given.
    if (params != null)
      logStr += String.format(" Parameters: %s", new JSONObject(params).toString());

    Log.d(TAG, logStr);
  }

  private void LogEventSuccess(EProviders targetProvider, String eventName)
  {
    Log.d(TAG, String.format("Event \"%s\" passed to %s provider.", eventName, targetProvider.GetName()));
  }

  private void LogEventFailure(EProviders targetProvider, String eventName)
  {
    Log.w(TAG, String.format("Couldn't send event \"%s\" to %s. No such event provider could be found.", eventName, targetProvider.GetName()));
  }

  private IEventsService[] eventServices = new IEventsService[0];
  IObvovelEventsService obvovel = null;

  /**
   * consumingEvents and consumingEventsId describe the one batch sent and not yet confirmed; a
   * null batch with id 0 means none is pending. Both are read and written only under this object's
   * lock.
   */
  private JSONObject consumingEvents = null;
  private int consumingEventsId = 0;

  /**
   * Parameter key strings are grouped by event kind. The reward and impression groups share some
   * texts, such as "adUnitId" and "responseId".
   */
  public class ParameterNames
  {
    //Purchase
    public static final String PURCHASE_TRANSACTION = "transaction";
    public static final String PURCHASE_PRODUCT = "product";
    public static final String PURCHASE_STORE_COUNTRY_CODE = "store_country_code";

    //Ad reward
    public static final String AD_REWARD_AD_UNIT_ID = "adUnitId";
    public static final String AD_REWARD_REWARD_TYPE = "rewardType";
    public static final String AD_REWARD_REWARD_AMOUNT = "rewardAmount";
    public static final String AD_REWARD_RESPONSE_ID = "responseId";
    public static final String AD_REWARD_MEDIATED_PROVIDER = "mediatedProvider";
    public static final String AD_REWARD_PROVIDER = "provider";

    //Ad impression
    public static final String AD_IMPRESSION_CURRENCY_CODE = "currencyCode";
    public static final String AD_IMPRESSION_VALUE_IN_MICROS = "valueInMicros";
    public static final String AD_IMPRESSION_PRECISION = "precision";
    public static final String AD_IMPRESSION_AD_UNIT_ID= "adUnitId";
    public static final String AD_IMPRESSION_AD_SOURCE_ID = "adSourceId";
    public static final String AD_IMPRESSION_RESPONSE_ID = "responseId";
    public static final String AD_IMPRESSION_AD_FORMAT = "adFormat";
    public static final String AD_IMPRESSION_MEDIATED_PROVIDER = "mediatedProvider";
    public static final String AD_IMPRESSION_CREDENTIALS = "credentials";
    public static final String AD_IMPRESSION_PROVIDER = "provider";
  }

  /**
   * Event name strings, one for each group in ParameterNames.
   */
  public class Names
  {
    //Purchase
    public static final String PURCHASE = "Purchase";

    //Ad reward
    public static final String AD_REWARD = "AdReward";

    //Ad impression
    public static final String AD_IMPRESSION = "AdImpression";
  }
}
