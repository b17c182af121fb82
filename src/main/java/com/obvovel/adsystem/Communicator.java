/*
 * Keeps a polling session with an ad backend: it builds default request fields from device data,
 * sends refresh queries that the registered modules assemble, and passes each accepted response to
 * every module, a listener and the activity preferences. All coordination goes through the
 * moduleStatus flag set, guarded by lock. Start only takes effect once a device id has been
 * resolved; an earlier call records INITIATED, and NewDeviceIdGenerated calls Start again later. A
 * successful response schedules the next refresh after its "Refresh" seconds (default 60), and a
 * failure retries after 60 seconds. AdSystem lifecycle events and connectivity broadcasts pause,
 * resume or restart the polling.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.obvovel.adsystem.AdSystem.EMarket;
import com.obvovel.adsystem.AdSystem.IAdSystemNotification;
import com.obvovel.adsystem.Parameters.ELogLevels;
import com.obvovel.adsystem.Utils.SimpleAction;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.obvovel.adsystem.Utils.ForEach;

public class Communicator
{
	// consts section
	private final static String TAG = "AdSystem: Communicator";

	/**
	 * Indices of the module kinds; MODULES_COUNT equals the number of kinds, one past the highest
	 * index.
	 */
	protected final static Integer MODULE_DLC = 0;
	protected final static Integer MODULE_OFFERS = 1;
	protected final static Integer MODULE_POINTS = 2;
	protected final static Integer MODULE_BANNERS = 3;
	protected final static Integer MODULE_OFFERWALLS = 4;
	protected final static Integer MODULE_INTERSTITIALS = 5;
	protected final static Integer MODULE_NORDCURRENTINTERSTITIALS = 6;
	protected final static Integer MODULE_NORDCURRENTOFFERWALL = 7;
	protected final static Integer MODULE_ADVERTISERS = 8;
	protected final static Integer MODULE_EVENTS = 9;
	protected final static Integer MODULE_SAVES = 10;
	protected final static Integer MODULE_FRIENDS = 11;
	protected final static Integer MODULES_COUNT = 12;

	// member section
	public interface ICommunicator
	{
		/**
		 * Posted through AdSystem.AddCallback after a response has been accepted and handed to
		 * every module.
		 */
		void OnCommunicatorResponseReceived();
		/**
		 * Posted for every failed refresh, including one skipped because there is no connection.
		 */
		void OnCommunicatorResponseReceiveFailed();
		/**
		 * Posted once a device id has been chosen, or an id of the already chosen kind has
		 * arrived.
		 */
		void OnCommunicatorDeviceIdLoaded();
	}
	/**
	 * Listeners hear about a change in the response's "TestMode" key only when the flag actually
	 * flips.
	 */
	public interface IInternalCommunicatorEvents
	{
		void OnTestModeChanged(boolean isTestFlightEnabled);
	}
	/**
	 * May be null; every callback checks it before calling.
	 */
	final ICommunicator listener;
	/**
	 * Shared parameter map; SetLanguage writes the new language back into it.
	 */
	final Map<Integer, Object> parameters;
	private final IAdSystemNotification adsystemService = new IAdSystemNotification()
	{
		@Override
		public void OnStart()
		{
			// notifyAll wakes a RefreshSession that is blocked while PAUSED. A forced refresh runs
			// only when the communicator was started and really was paused, so the first OnStart
			// after construction schedules nothing.
			synchronized (lock)
			{
				lock.notifyAll();
				boolean resume = moduleStatus.remove(ModuleStatus.PAUSED);
				if( !moduleStatus.contains(ModuleStatus.STARTED) || !resume )
					return;
			}
			// Forced, so it is scheduled even while other refresh tasks are still counted.
			AddRefreshTask(0, true, false);
		}
		@Override
		public void OnStop()
		{
			synchronized (lock)
			{
				// Until OnStart clears this flag, RefreshSession blocks its executor thread in
				// lock.wait().
				moduleStatus.add(ModuleStatus.PAUSED);
			}
		}
		@Override
		public void OnPause()
		{
			// The receiver is off while paused, so OnResume re-reads connectivity to catch changes
			// it missed.
			UnregisterNetworkStatusListener();
		}
		@Override
		public void OnResume()
		{
			RegisterNetworkStatusListener();
			UpdateNetworkStatus();
		}
		@Override
		public void OnAdvertisingIdReceived()
		{
			// The advertising id arrives asynchronously, and it is the lowest-priority kind.
			NewDeviceIdGenerated(Device.ADVERTISING_ID, DeviceIdFlag.DEVICE_ID_IDFA);
		}
		@Override public void OnCreate() {}
		@Override public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
		@Override public void OnDestroy() {}
		@Override public void OnPlayerIdSet(String playerId) {}
		@Override public void OnRemotePushNotificationsTokenSet(String token) {}
	};
	private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Re-reads connectivity on every CONNECTIVITY_ACTION broadcast; UpdateNetworkStatus
			// acts only on real transitions.
			UpdateNetworkStatus();
		}
	};
	/**
	 * Shared by PushTask and refresh tasks; after Release shuts it down, both schedule nothing.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
	/**
	 * Weak references let modules be garbage-collected; ForEachModule prunes the cleared entries.
	 */
	private final List<WeakReference<Module>> modules = new ArrayList<>();
	/**
	 * Guards moduleStatus, refreshTaskCount and the device-id stash writes, and serves as the
	 * monitor for the pause wait.
	 */
	private final Object lock = new Object();

	private final Connection connection;
	private final Session session;
	/**
	 * Server stamp in seconds from the last accepted response; 0 until one is accepted.
	 */
	private long currentStamp;
	/**
	 * elapsedRealtime in milliseconds at the moment currentStamp was accepted.
	 */
	private long stampUpdate;
	/**
	 * Number of refresh tasks scheduled or running; AddRefreshTask uses it to avoid piling up
	 * duplicate refreshes.
	 */
	private int refreshTaskCount;
	/**
	 * Pre-incremented per request, so real indices start at 1 and 0 means that no request was
	 * sent.
	 */
	private int nextRefreshIndex;

	private final Delegates<IInternalCommunicatorEvents> internalEventsListeners = new Delegates<>();

	//------------------------------------------------------
	//	module status
	//------------------------------------------------------
	private EnumSet<ModuleStatus> moduleStatus = EnumSet.of(ModuleStatus.STOPPED);


	//------------------------------------------------------
	//	device id
	//------------------------------------------------------
	private final WeakReference<AdSystem> adSystem;
	/**
	 * Flag value of the id kind chosen as deviceId; it stays DEVICE_ID_NONE until a kind is chosen
	 * or restored from the stash.
	 */
	private long deviceIdType;
	private String deviceId;

	/**
	 * Values are distinct bits so that reported kinds can be OR-ed into deviceIdStatus.
	 */
	private enum DeviceIdFlag
	{
		DEVICE_ID_NONE(0),
		DEVICE_ID_IMEI(1),
		DEVICE_ID_AID (1 << 1),
		DEVICE_ID_IDFA(1 << 2);

		private final long value;

		DeviceIdFlag(long value)
		{
			this.value = value;
		}

		public long value()
		{
			return value;
		}

		public static boolean hasFlag(long indicator, DeviceIdFlag flag)
		{
			// E.g. indicator 3 (IMEI|AID) and AID (2): 3 & 2 = 2, which equals 2, so the result is
			// true.
			return (indicator & flag.value()) == flag.value();
		}
	}
	/**
	 * Bits of the id kinds already reported, whether or not a value came with them.
	 */
	private long deviceIdStatus = DeviceIdFlag.DEVICE_ID_NONE.value();

	/**
	 * Replaced by a fresh list on each update, never changed in place.
	 */
	private List<String> triedObvovelGames = new ArrayList<>();
	private final Object triedObvovelGamesLock = new Object();

	/**
	 * Read from the properties file only once, then reused.
	 */
	private String firebaseAnalyticsVersion = null;


	//------------------------------------------------------
	//	function section
	//------------------------------------------------------
	public Communicator(ICommunicator listener, Map<Integer, Object> parameters)
	{
		this.listener = listener;
		this.parameters = parameters;

		// Held only weakly below, so every later access has to check get() for null.
		AdSystem adSystem = AdSystem.GetInstance();

		currentStamp = 0;
		stampUpdate = 0;
		refreshTaskCount = 0;
		nextRefreshIndex = 0;
		this.adSystem = new WeakReference<>(adSystem);

		deviceIdType = DeviceIdFlag.DEVICE_ID_NONE.value();
		// first looks for the stashed device id
		this.deviceId = GetDeviceIdFromStash();
		// A stashed kind makes NewDeviceIdGenerated accept the id of that same kind as final, so
		// the device id survives restarts.
		this.deviceIdType = GetDeviceIdTypeFromStash();

		// Base fields sent with every request, handed to Request.Data.ResetDefaultData; later
		// ApplyDefaultData calls add location, ids and language.
		final JSONObject defaultRefreshData = new JSONObject();
		Utils.JSONPut(defaultRefreshData, "cm", "ss");
		Utils.JSONPut(defaultRefreshData, "cc", Device.NETWORK_COUNTRY_ISO);
		Utils.JSONPut(defaultRefreshData, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(defaultRefreshData, "version", Device.APP_VERSION);
		Utils.JSONPut(defaultRefreshData, "vcode", String.valueOf(Device.APP_CODE));
		Utils.JSONPut(defaultRefreshData, "operatorName", Device.OPERATOR_NAME);
		Utils.JSONPut(defaultRefreshData, "lc", Device.LOCALE_COUNTRY);
		Utils.JSONPut(defaultRefreshData, "ll", Device.LOCALE_LANG);
		Utils.JSONPut(defaultRefreshData, "br", Build.BRAND);
		Utils.JSONPut(defaultRefreshData, "av", Build.VERSION.RELEASE);
		Utils.JSONPut(defaultRefreshData, "pm", Build.MODEL);
		Utils.JSONPut(defaultRefreshData, "device", Build.BRAND + " " + Build.MODEL);
		Utils.JSONPut(defaultRefreshData, "rt", Device.ROOTED ? "1" : "0");
		Utils.JSONPut(defaultRefreshData, "v", "2");
		Utils.JSONPut(defaultRefreshData, "lang", parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
		Utils.JSONPut(defaultRefreshData, "clientVersion", Version.GetVersion());
		// Uses the network country unless it is "-", then the locale country; if the result is
		// empty or "-", the "ac" field is left out.
		String icc = Device.NETWORK_COUNTRY_ISO.equals("-") ? Device.LOCALE_COUNTRY : Device.NETWORK_COUNTRY_ISO;
		if(!icc.equals("") && !icc.equals("-"))
			Utils.JSONPut(defaultRefreshData,"ac",icc);
		if(Device.MARKET == EMarket.AMAZON)
			Utils.JSONPut(defaultRefreshData,"market","amazon");

		Request.Data.ResetDefaultData(defaultRefreshData);

		try
		{
			// The system property overrides the built-in address; a malformed value leaves
			// Connection._urls as it was.
			Connection._urls = new URL[]{ new URL(System.getProperty("adsystem.backend.url", "https://updates.example/UDS/update_hd.php")) };
		}
		catch (MalformedURLException e)
		{
		}
		Connection._key = (String)parameters.get(Parameters.EKey.COMMUNICATOR_SECRET_KEY);

		connection = new Connection();
		session = connection.OpenSession();
		session.SetListener(new Session.Listener()
		{
			@Override
			protected void OnSessionUpdated(String response, Object tag)
			{
				// The tag is the refresh index that RefreshSession passed to session.Request; a
				// null tag is treated as 0.
				int index = (tag == null) ? 0 : (int) tag;

				final JSONObject json = Utils.JSONParse(response);
				// An unparsable response counts as a failure, and another refresh is scheduled in
				// 60 seconds.
				if(json == null)
				{
					RefreshFail(index, true);
					return;
				}

				long stamp = json.optLong("Stamp");
				// A response older than the accepted one is rejected, so an out-of-order reply
				// cannot roll state back. E.g. with current 1000, a stamp of 990 fails, while 1000
				// is accepted.
				if(currentStamp > stamp)
				{
					RefreshFail(index, true);
					return;
				}

				currentStamp	= stamp;
				stampUpdate		= SystemClock.elapsedRealtime();

				// Test mode and the tried-games list are updated before the modules see the
				// response.
				UpdateTestModeStatus(json);
				UpdateTriedObvovelGames(json);

				final int refreshIndex = index;
				ForEachModule(new SimpleAction<Module>()
				{
					@Override
					public void simplePerform(Module e)
					{
						e.Refresh(refreshIndex, json);
					}
				});

				AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if(listener != null)
							listener.OnCommunicatorResponseReceived();
					}
				});

				// Next poll comes after the "Refresh" seconds, or 60 if absent. Passing
				// fromRefreshTask lets it schedule while one other refresh task is still counted.
				AddRefreshTask(Utils.OptLongFormJson(json, "Refresh", 60), false, true);

				// The response is saved together with its uptime and wall-clock time so that Start
				// can replay it via RefreshFromCache.
				synchronized (lock)
				{
					AdSystem adSystem = Communicator.this.adSystem.get();
					if(adSystem != null)
					{
						SharedPreferences.Editor editor = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
						editor.putString("AdSystemResponse", json.toString());
						editor.putLong("AdSystemResponseUpTime", stampUpdate);
						editor.putLong("AdSystemResponseSavedOn", System.currentTimeMillis());
						editor.apply();
					}
				}
			}

			@Override
			protected void OnSessionFailed(Error error, Object tag)
			{
				int index = (tag == null) ? 0 : (int)tag;
				RefreshFail(index, true);
			}
		});

		Integer retryCount = (Integer) parameters.get(Parameters.EKey.COMMUNICATOR_RETRY_COUNT);
		// An absent retry count is passed to the session as -1.
		session.SetRetryCount(retryCount == null ? -1 : retryCount);

		// we generate devices ids in following order IMEI > Android ID > Advertising ID
		NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);

		// When granted, the last known location from the best provider is added to the default
		// request data; any exception is only logged.
		adSystem.RequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable()
		{
			public void run()
			{
				try
				{
					AdSystem adSystem = Communicator.this.adSystem.get();
					if(adSystem == null)
					{
						return;
					}

					Activity activity = adSystem.GetActivity();

					LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

					if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED ||
							ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
									== PackageManager.PERMISSION_GRANTED)
					{
						String best = locationManager.getBestProvider(new Criteria(), false);
						Location location = locationManager.getLastKnownLocation(best);
						final JSONObject data = new JSONObject();
						Utils.JSONPut(data, "xx", String.valueOf(location.getLatitude()));
						Utils.JSONPut(data, "yy", String.valueOf(location.getLongitude()));

						Request.Data.ApplyDefaultData(data);
					}
				}
				catch (Exception e)
				{
					if(LogLevelEnabled(ELogLevels.DETAILED))
					{
						Log.e("AdSystem: Device", "Error getting coordinates (" + e.getMessage() + ")");
					}
				}
			}
		}, null);

		// Every outcome reports the IMEI kind, null when it is unavailable. This sets its bit so
		// that id selection can finish.
		adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable()
		{
			public void run()
			{
				//On action process device info
				try
				{
					AdSystem adSystem = Communicator.this.adSystem.get();
					if(adSystem == null)
					{
						// A missing AdSystem is routed into the catch block, so a null IMEI still
						// gets reported.
						throw new NullPointerException();
					}
					TelephonyManager manager = (TelephonyManager)adSystem.GetActivity().getSystemService(Context.TELEPHONY_SERVICE);
					Device.IMEI = manager.getDeviceId();
					NewDeviceIdGenerated(Device.IMEI, DeviceIdFlag.DEVICE_ID_IMEI);
				}
				catch (Exception e)
				{
					if(LogLevelEnabled(ELogLevels.DETAILED))
					{
						Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
					}
					NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
			}
		});

		adSystem.SetCommunicator(this);
		adSystem.AddListener(adsystemService);

		// Returns at once when the language parameter already holds this value.
		SetLanguage((String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

		// Registers for changes, then reads the current state immediately.
		RegisterNetworkStatusListener();
		UpdateNetworkStatus();
	}
	public void Release()
	{
		// Order matters: stop listening, cancel the session and reset the status to STOPPED alone.
		// shutdownNow drops queued tasks and makes PushTask and AddRefreshTask no-ops.
		UnregisterNetworkStatusListener();

		session.Cancel();
		synchronized (lock)
		{
			moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
		}
		executor.shutdownNow();

		AdSystem adSystem = this.adSystem.get();
		if(adSystem != null)
			adSystem.RemoveListener(adsystemService);
		synchronized (modules)
		{
			modules.clear();
		}
	}
	public void Start()
	{
		// Three cases: already started does nothing; no device id yet records INITIATED and waits;
		// otherwise the status becomes STARTED and start-up work is queued.
		synchronized (lock)
		{
			if(moduleStatus.contains(ModuleStatus.STARTED))
			{
				return;
			}
			else if(!moduleStatus.contains(ModuleStatus.INITIALISED))
			{
				moduleStatus.add(ModuleStatus.INITIATED);
				return;
			}
			else
			{
				moduleStatus.add(ModuleStatus.STARTED);
			}
		}

		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d(TAG, "Starting session!");

		// On the executor, modules are started and fed the cached response before the first
		// network refresh is scheduled.
		PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				final long savedOn = GetLastResponseSaveTime();
				final long savedUptime = GetLastResponseUpdateTime();
				final JSONObject lastResponseJson = GetLastResponseJson();

				// Restores the tried-games list from the cache, or empties it when nothing is
				// cached.
				UpdateTriedObvovelGames(lastResponseJson);

				ForEachModule(new SimpleAction<Module>()
				{
					@Override
					protected void simplePerform(Module e)
					{
						e.Start();

						if(lastResponseJson != null)
							e.RefreshFromCache(lastResponseJson, savedOn, savedUptime);
					}
				});
				// Not forced, so it is skipped if a refresh is already counted.
				AddRefreshTask(0, false, false);
			}
		}, 0);
	}

	public boolean IsTestMode()
	{
		synchronized (lock)
		{
			return moduleStatus.contains(ModuleStatus.TEST_MODE);
		}
	}
	public boolean IsConnected()
	{
		synchronized (lock)
		{
			return moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
		}
	}
	public long GetTimeStamp()
	{
		return currentStamp;
	}
	public long GetServerTime()
	{
		// E.g. stamp 1000 accepted at 50000 ms and now 53500 ms: 1000 + 3500/1000 = 1003 with
		// integer division. Returns 0 before any response.
		return currentStamp == 0 ? 0 : currentStamp + ((SystemClock.elapsedRealtime() - stampUpdate) / 1000);
	}
	public String GetDeviceID()
	{
		return deviceId;
	}
	public String GetLastResponse()
	{
		// Raw JSON of the last accepted response from the activity preferences; null when none is
		// saved or AdSystem is gone.
		String response = null;
		AdSystem adSystem = this.adSystem.get();
		if(adSystem != null)
		{
			SharedPreferences sharedPreferences = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
			response = sharedPreferences.getString("AdSystemResponse", null);
		}
		return response;
	}
	public JSONObject GetLastResponseJson()
	{
		String lastResponse = GetLastResponse();
		return lastResponse == null ? null : Utils.JSONParse(lastResponse);
	}
	/**
	 * Returns the current list itself; UpdateTriedObvovelGames replaces it instead of
	 * modifying it, so a returned list is not changed afterwards by this class.
	 */
	public List<String> GetObvovelGamesTriedOnDevice()
	{
		synchronized (triedObvovelGamesLock)
		{
			return triedObvovelGames;
		}
	}
	public boolean WasObvovelGameTriedOnDevice(String gameId)
	{
		if (gameId == null) return false;

		synchronized (triedObvovelGamesLock)
		{
			return triedObvovelGames.contains(gameId);
		}
	}
	public void SetLanguage(final String lang)
	{
		// Skips all work when the language is unchanged; otherwise it stores the language, updates
		// the default request data and tells modules on the executor.
		String oldLang = (String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE);
		if(oldLang != null && lang.compareTo(oldLang) == 0)
			return;

		parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, lang);

		JSONObject json = new JSONObject();
		Utils.JSONPut(json, "lang", lang);
		Request.Data.ApplyDefaultData(json);

		PushTask(new Runnable()
		{
			public void run()
			{
				ForEachModule(new SimpleAction<Module>()
				{
					@Override
					protected void simplePerform(Module e)
					{
						e.OnLanguageChanged(lang);
					}
				});
			}
		}, 0);
	}
	//------------------------------------------------------
	//	Report error section
	//------------------------------------------------------
	public void ReportError(String error, boolean sync)
	{
		// Sent as a standalone connection request, not through the polling session, so it does not
		// touch stamps or refresh counts.
		final JSONObject json = new JSONObject();
		Utils.JSONPut(json, "cm", "err");
		Utils.JSONPut(json, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(json, "version", Device.APP_VERSION);
		Utils.JSONPut(json, "os", Build.VERSION.RELEASE);
		Utils.JSONPut(json, "device", Build.BRAND+" "+Build.MODEL);
		Utils.JSONPut(json, "msg", Base64.encode(error.getBytes()));
		Utils.JSONPut(json, "did", Device.DEVICE_ID);
		Utils.JSONPut(json, "aid", Device.ANDROID_ID);
		Utils.JSONPut(json, "idfa", Device.ADVERTISING_ID);

		Request request = connection.Request(new Request.Data(json,false));
		// sync chooses Sync over Start on the request.
		if(sync) request.Sync();
		else request.Start();
	}
	public Module GetModule(String name)
	{
		// Returns the first live module with that name, or null; cleared references are skipped.
		synchronized (modules)
		{
			for (int i = 0; i < modules.size(); ++i)
			{
				Module module = modules.get(i).get();
				if(module != null && module.GetName().equals(name))
					return module;
			}
		}
		return null;
	}

	public void AddInternalEventsListener(IInternalCommunicatorEvents listener)
	{
		internalEventsListeners.Add(listener);
	}

	public void RemoveInternalEventsListener(IInternalCommunicatorEvents listener)
	{
		internalEventsListeners.Remove(listener);
	}

	private void NewDeviceIdGenerated(String id, DeviceIdFlag idType)
	{
		// Each id kind is reported once, possibly with null. Steps: reuse the stashed id, publish
		// the id, record its kind, then pick the device id once all higher-priority kinds are in.
		String storedID = GetDeviceIdFromStash();
		long storedIDType = GetDeviceIdTypeFromStash();
		// True when the reported kind is the kind saved in the stash.
		boolean isHighestId = (idType.value() == storedIDType);

		// E.g. stash holds AID "abc" and AID reports null: the stashed "abc" is used instead.
		if((storedIDType != DeviceIdFlag.DEVICE_ID_NONE.value() && !storedID.isEmpty())
				&& id == null && isHighestId)
		{
			id = storedID;
		}

		boolean isGenerated = false;

		// check what device id is this and do needed operation with it
		switch(idType)
		{
			case DEVICE_ID_IMEI:
				if (id != null)
				{
					Device.IMEI = id;
					Device.DEVICE_ID = Device.IMEI;

					final JSONObject request = new JSONObject();
					Utils.JSONPut(request, "did", Device.DEVICE_ID);
					Request.Data.ApplyDefaultData(request);
				}
				// IMEI is top priority, so its report always allows a choice; AID needs IMEI
				// reported, and IDFA needs both.
				isGenerated = true;
				break;
			case DEVICE_ID_AID:
				if (id != null)
				{
					Device.ANDROID_ID = id;
					// Keeps DEVICE_ID as the IMEI if one was already set.
					Device.DEVICE_ID = (Device.DEVICE_ID == null) ? Device.ANDROID_ID : Device.DEVICE_ID;

					final JSONObject request = new JSONObject();
					Utils.JSONPut(request, "did", Device.DEVICE_ID);
					Utils.JSONPut(request, "aid", Device.ANDROID_ID);
					Request.Data.ApplyDefaultData(request);
				}
				isGenerated = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI);
				break;
			case DEVICE_ID_IDFA:
				if (id != null)
				{
					Device.ADVERTISING_ID = id;
					final JSONObject request = new JSONObject();
					Utils.JSONPut(request, "idfa", Device.ADVERTISING_ID);
					Request.Data.ApplyDefaultData(request);
				}
				isGenerated = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI)
						&& DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_AID);
				break;
		}

		boolean isInitiated = false;
		// the id of the already chosen type has arrived
		boolean isLoaded = false;

		// The id of the chosen kind (restored from the stash) has arrived; it becomes the device
		// id and marks INITIALISED.
		if(deviceIdType == idType.value())
		{
			if(!deviceId.equals(id)) // only set the id to stash if its different
				StashDeviceId(id, idType.value());

			// A null id is kept as "".
			deviceId = id == null ? "" : id;
			synchronized (lock)
			{
				moduleStatus.add(ModuleStatus.INITIALISED);
			}
			isLoaded = true;
		}

		// The bit is recorded after isGenerated was computed, so isGenerated reflects earlier
		// reports only.
		deviceIdStatus |= idType.value();

		boolean initiateStart;
		synchronized (lock)
		{
			initiateStart = moduleStatus.contains(ModuleStatus.INITIATED);
			// Chooses only when no kind is stashed. add returns false if INITIALISED is already
			// set, so the choice happens once.
			if(isGenerated && deviceIdType == DeviceIdFlag.DEVICE_ID_NONE.value())
			{
				isInitiated = moduleStatus.add(ModuleStatus.INITIALISED);
			}
		}

		if(isInitiated)
		{
			String imei = Device.IMEI;
			String androidId = Device.ANDROID_ID;
			String advertisingId = Device.ADVERTISING_ID;

			// First non-null of IMEI, Android ID and advertising id. E.g. IMEI null and Android ID
			// "x" gives "x" with type AID.
			if(imei != null)
			{
				deviceId = imei;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IMEI.value();
			}
			else if(androidId != null)
			{
				deviceId = androidId;
				deviceIdType = DeviceIdFlag.DEVICE_ID_AID.value();
			}
			else if(advertisingId != null)
			{
				deviceId = advertisingId;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IDFA.value();
			}

			StashDeviceId(deviceId, deviceIdType);
		}

		if(isInitiated || isLoaded)
		{
			Device.GENERATED_DEVICE_ID = deviceId;
			Provider.AnnounceGeneratedDeviceId(deviceId);

			AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
						listener.OnCommunicatorDeviceIdLoaded();
				}
			});

			// Resumes a Start that was deferred until the id was ready.
			if(initiateStart)
				Start();
		}
	}
	private String GetDeviceIdFromStash()
	{
		// Returns "" when AdSystem is gone or nothing is stashed.
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return "";

		SharedPreferences sharedPreferences = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
		return sharedPreferences.getString("AdSystemDeviceId", "");
	}
	private long GetDeviceIdTypeFromStash()
	{
		AdSystem adSystem = this.adSystem.get();
		// Returns DEVICE_ID_NONE when AdSystem is gone or no kind is stashed.
		if(adSystem == null)
			return DeviceIdFlag.DEVICE_ID_NONE.value();

		SharedPreferences sharedPreferences = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
		return sharedPreferences.getLong("AdSystemDeviceIdType", DeviceIdFlag.DEVICE_ID_NONE.value());
	}
	/**
	 * 0 when AdSystem is gone or no response has been saved.
	 */
	private long GetLastResponseSaveTime()
	{
		AdSystem adSystem = this.adSystem.get();
		if(adSystem != null)
		{
			SharedPreferences sharedPreferences = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
			return sharedPreferences.getLong("AdSystemResponseSavedOn", 0);
		}

		return 0;
	}
	private long GetLastResponseUpdateTime()
	{
		AdSystem adSystem = this.adSystem.get();
		if(adSystem != null)
		{
			SharedPreferences sharedPreferences = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
			return sharedPreferences.getLong("AdSystemResponseUpTime", 0);
		}

		return 0;
	}
	private void StashDeviceId(String id, long idType)
	{
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;

		// Id and type are written together, so they always describe the same id.
		synchronized (lock)
		{
			SharedPreferences.Editor editor = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString("AdSystemDeviceId", id);
			editor.putLong("AdSystemDeviceIdType", idType);
			editor.apply();
		}
	}
	//------------------------------------------------------
	//	session
	//------------------------------------------------------
	private void RefreshSession()
	{
		boolean networkDisable = false;
		synchronized (lock)
		{
			// Without a connection, CANCELED_REFRESH is set so that OnConnect restarts polling.
			// Index 0 means modules are not told and no retry is scheduled.
			if(!moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION))
			{
				if(LogLevelEnabled(ELogLevels.ALL))
					Log.d(TAG, "Cancel session: No internet connection!");
				moduleStatus.add(ModuleStatus.CANCELED_REFRESH);
				networkDisable = true;
			}
		}

		if(networkDisable)
		{
			RefreshFail(0, false);
			return;
		}

		synchronized (lock)
		{
			// Blocks this executor thread while paused until OnStart notifies; interrupts are
			// ignored and the loop re-checks.
			while (moduleStatus.contains(ModuleStatus.PAUSED))
			{	//	we wait
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		// Each module adds its part to one shared query keyed by this index; the index returns as
		// the response tag.
		final int refreshIndex = ++nextRefreshIndex;
		final boolean isTestMode = IsTestMode();
		final JSONObject values = new JSONObject();
		ForEachModule(new Utils.SimpleAction<Module>()
		{
			@Override
			protected void simplePerform(Module e)
			{
				e.BuildRefreshQuery(refreshIndex, values, isTestMode);
			}
		});

		// Adds the extra fields only when test mode is on.
		AddTestModeParametersToRequest(values);

		Utils.JSONPut(values, "cm", "ss");
		session.Request(new Request.Data(values), refreshIndex);
	}
	private void RefreshFail(final int refreshIndex, boolean requestAnother)
	{
		AddCallback(new Runnable()
		{
			@Override
			public void run()
			{
				if(listener != null)
					listener.OnCommunicatorResponseReceiveFailed();
			}
		});

		// Index 0 (no connection, or a null tag) notifies only the listener, not the modules.
		if(refreshIndex != 0)
		{
			ForEachModule(new SimpleAction<Module>()
			{
				@Override
				protected void simplePerform(Module e)
				{
					e.RefreshFailed(refreshIndex);
				}
			});
		}
		if(requestAnother)
		{
			// Retries after 60 seconds as if from a refresh task, so the running task's own count
			// does not block it.
			AddRefreshTask(60, false, true);
		}
	}

	//------------------------------------------------------
	//	communication section
	//------------------------------------------------------
	protected boolean HasFocus()
	{
		synchronized (lock)
		{
			// False while AdSystem has stopped and not yet started again.
			return !moduleStatus.contains(ModuleStatus.PAUSED);
		}
	}
	protected void PushTask(final Runnable task, long delay)
	{
		// The delay is in milliseconds, unlike AddRefreshTask, which uses seconds.
		if(executor.isShutdown())
			return;
		executor.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Throwable e)
				{
					// Exceptions are caught here; otherwise they would be held in the unread
					// future and never logged.
					if(LogLevelEnabled(ELogLevels.DETAILED))
					{
						Log.e(TAG, "Exception while performing task");
						e.printStackTrace();
					}
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}
	protected void SetModule(Module module)
	{
		synchronized (modules)
		{
			// Duplicates are not checked; adding the same module twice registers it twice.
			modules.add(new WeakReference<>(module));
		}

		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d(TAG, module.GetName()+" module now connected to AdSystem");

		// A new module receives the current language at once.
		module.OnLanguageChanged((String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

		boolean started;
		synchronized (lock)
		{
			started = moduleStatus.contains(ModuleStatus.STARTED);
		}
		// A module added after Start is started at once and given the cached response, if there is
		// one, since it missed the start-up pass.
		if(started)
		{
			module.Start();
			final JSONObject lastResponseJson = GetLastResponseJson();
			if(lastResponseJson != null)
				module.RefreshFromCache(lastResponseJson, GetLastResponseSaveTime(), GetLastResponseUpdateTime());
		}
	}
	protected void RemoveModule(Module module)
	{
		synchronized (modules)
		{
			for (int i = 0; i < modules.size(); ++i)
			{
				// Matches by identity and removes only the first matching entry.
				if(modules.get(i).get() == module)
				{
					modules.remove(i);

					if(LogLevelEnabled(ELogLevels.ALL))
						Log.w(TAG, module.GetName()+" module now disconnected from AdSystem");
					break;
				}
			}
		}
	}
	// Runs the action over a copy of the modules taken under their lock, so modules added or
	// removed on another thread meanwhile neither break nor cut short the pass; the collected
	// ones the pass finds are dropped from the list afterwards.
	private void ForEachModule(SimpleAction<Module> action)
	{
		List<WeakReference<Module>> copy;
		synchronized (modules)
		{
			copy = new ArrayList<>(modules);
		}
		Set<WeakReference<Module>> collected = ForEach(copy, action);
		synchronized (modules)
		{
			modules.removeAll(collected);
		}
	}
	// fromRefreshTask: called from a running refresh task, which still counts itself as pending
	private void AddRefreshTask(long delay, boolean force, boolean fromRefreshTask)
	{
		synchronized (lock)
		{
			// E.g. not forced and count 0 schedules; from a refresh task, count 1 (itself)
			// schedules but count 2 skips. force always schedules.
			if(!force && refreshTaskCount > (fromRefreshTask ? 1 : 0))
				return;

			++refreshTaskCount;
		}

		if(executor.isShutdown())
			return;

		executor.schedule(new Runnable()
		{
			public void run()
			{
				try
				{
					RefreshSession();
				}
				catch (Throwable e)
				{
					if(LogLevelEnabled(ELogLevels.DETAILED))
					{
						Log.e(TAG, "Exception while performing task");
						e.printStackTrace();
					}
				}
				// Decremented after the run even when RefreshSession threw, so the count does not
				// leak.
				synchronized (lock)
				{
					--refreshTaskCount;
				}
			}
		}, delay, TimeUnit.SECONDS);
	}
	private void UpdateNetworkStatus()
	{
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;
		ConnectivityManager manager = (ConnectivityManager) adSystem.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		//noinspection ConstantConditions

		NetworkInfo info = manager.getActiveNetworkInfo();

		boolean notify = false;
		boolean connected = (info != null && info.isConnected() );
		synchronized (lock)
		{
			// EnumSet add and remove return whether the set changed, so OnConnect and OnDisconnect
			// run only on transitions.
			notify = connected
					? moduleStatus.add(ModuleStatus.HAS_INTERNET_CONNECTION)
					: moduleStatus.remove(ModuleStatus.HAS_INTERNET_CONNECTION);
		}
		if(notify)
		{
			boolean hasConnection;
			synchronized (lock)
			{
				hasConnection = moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
			}
			if (hasConnection)
				OnConnect();
			else
				OnDisconnect();
		}
	}
	private void RegisterNetworkStatusListener()
	{
		synchronized (lock)
		{
			// The flag makes registration idempotent; a second call returns here.
			if( !moduleStatus.add(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER) )
				return;
		}

		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d(TAG, "Registering network status listener!");

		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;

		adSystem.GetActivity().registerReceiver(networkStateReceiver, intentFilter);
	}
	private void UnregisterNetworkStatusListener()
	{
		synchronized (lock)
		{
			// Only unregisters if the flag shows registration; an IllegalArgumentException from
			// the platform is logged.
			if( !moduleStatus.remove(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER) )
				return;
		}

		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d(TAG, "Unregistering network status listener!");

		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;

		try
		{
			adSystem.GetActivity().unregisterReceiver(networkStateReceiver);
		}
		catch(IllegalArgumentException e)
		{
			Log.e(TAG, "Exception while unregistering network status listener: Listener wasn't registered before!");
		}
	}
	private void OnConnect()
	{
		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d(TAG, "Connected to internet!");

		boolean refresh;
		synchronized (lock)
		{
			// Restarts polling only if a refresh was cancelled for lack of a connection.
			refresh = moduleStatus.remove(ModuleStatus.CANCELED_REFRESH);
		}
		if(refresh)
		{
			if(LogLevelEnabled(ELogLevels.ALL))
				Log.d(TAG, "Restarting session: Internet connection restored!");

			AddRefreshTask(0, false, false);
		}
	}
	private void OnDisconnect()
	{
		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d(TAG, "Lost connection!");
	}
	boolean LogLevelEnabled(ELogLevels level)
	{
		// A level is enabled when its int is at most the configured Integer, e.g. configured 3
		// allows level 2. A missing or non-Integer value allows only levels up to NONE. The loop
		// runs once.
		Object parameterLevel	= parameters.get(Parameters.EKey.ADSYSTEM_LOG_LEVEL);
		for(;;)
		{
			if(parameterLevel == null || !(parameterLevel instanceof Integer))
			{
				if(level.asInt()	<= ELogLevels.NONE.asInt())		return true;
				break;
			}
			if(level.asInt() <= (Integer)parameterLevel)		return true;
			break;
		}
		return false;
	}
	protected Connection DefaultConnection()
	{
		return connection;
	}
	private void AddCallback(final Runnable callback)
	{
		// The callback is dropped when AdSystem is gone.
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;

		adSystem.AddCallback(callback);
	}

	private void UpdateTriedObvovelGames(final JSONObject json)
	{
		// A null response or a missing "DeviceApps" array yields an empty list; null entries
		// become "".
		final List<String> triedGames = new ArrayList<>();

		if (json != null)
		{
			final JSONArray triedGamesJson = json.optJSONArray("DeviceApps");

			if (triedGamesJson != null)
			{
				for (int j = 0; j < triedGamesJson.length(); ++j)
				{
					final String gameId = triedGamesJson.optString(j, "");
					triedGames.add(gameId);
				}
			}
		}

		synchronized (triedObvovelGamesLock)
		{
			triedObvovelGames = triedGames;
		}
	}

	private void UpdateTestModeStatus(final JSONObject json)
	{
		boolean oldStatus;
		final boolean testModeStatus;

		synchronized (lock)
		{
			// IsTestMode re-enters lock, which Java monitors allow.
			oldStatus = IsTestMode();

			if(json.has("TestMode"))
				moduleStatus.add(ModuleStatus.TEST_MODE);
			else
				moduleStatus.remove(ModuleStatus.TEST_MODE);

			testModeStatus = IsTestMode();
		}

		if(oldStatus != testModeStatus)
		{
			internalEventsListeners.ForEach(new Delegates.Action<IInternalCommunicatorEvents>()
			{
				@Override
				public void perform(IInternalCommunicatorEvents e)
				{
					e.OnTestModeChanged(testModeStatus);
				}
			});
		}
	}

	/**
	 * The extra fields are added only in test mode.
	 */
	private void AddTestModeParametersToRequest(final JSONObject request) {
		if (IsTestMode()) {
			AddExternalSdkVersionsToRequest(request);
			AddPlayerIdToRequest(request);
		}
	}

	private void AddExternalSdkVersionsToRequest(final JSONObject request) {
		final JSONObject external_sdks = new JSONObject();

		// A missing "version" key gives "-".
		if (firebaseAnalyticsVersion == null) {
			final Properties props = Utils.ReadPropertiesFile("firebase-analytics.properties");
			firebaseAnalyticsVersion = props.getProperty("version", "-");
		}
		Utils.JSONPut(external_sdks, "Firebase Analytics", firebaseAnalyticsVersion);

		Class<?> facebook_sdk = null;
		String fb_sdk_version = "-";

		try {
			// Facebook SDK is probed by reflection: "-" when the class is absent, "Unknown" when
			// its version cannot be read.
			facebook_sdk = Class.forName("com.facebook.FacebookSdk");
		} catch  (Exception e) {
			;
		}

		if (facebook_sdk != null) {
			fb_sdk_version = "Unknown";
			try {
				Method getSdkVersion = facebook_sdk.getMethod("getSdkVersion");
				String sdk_version = (String)getSdkVersion.invoke(null);
				if (sdk_version != null)
					fb_sdk_version = sdk_version;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Utils.JSONPut(external_sdks, "Facebook", fb_sdk_version);

		Utils.JSONPut(request, "External SDK versions", external_sdks);
	}

	private void AddPlayerIdToRequest(final JSONObject request) {
		final String playerId = AdSystem.GetInstance().GetPlayerId();
		// "-" when no player id is set.
		Utils.JSONPut(request, "Player ID", playerId != null ? playerId : "-");
	}

	/**
	 * Flags combined in moduleStatus: lifecycle (STOPPED, INITIALISED, INITIATED, STARTED,
	 * PAUSED), test mode, a cancelled refresh awaiting a connection, connectivity, and receiver
	 * registration.
	 */
	private enum ModuleStatus
	{
		STOPPED,
		INITIALISED,
		INITIATED,
		STARTED,
		PAUSED,
		TEST_MODE,
		CANCELED_REFRESH,
		HAS_INTERNET_CONNECTION,
		REGISTERED_TO_NETWORK_LISTENER
	}

}
