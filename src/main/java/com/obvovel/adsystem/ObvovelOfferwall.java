/*
 * Fetches the offerwall ad list from the server, keeps an on-disk cache of each ad's JSON and
 * icon, and publishes as GameAd objects only the ads that load fully from that cache.
 * RefreshAdsList, Start and OnLanguageChanged become Tasks that run one at a time through a token
 * queue, and a running task stops early once a newer one is queued. Each fetch runs
 * RefreshAdsListSync, then RefreshAds, then LoadAds, which calls UpdateAd and LoadAd for each
 * entry. The last good response is kept in SharedPreferences as a fallback for when the request
 * fails. The currentAds lock also guards language and started, and the taskQueue lock guards the
 * tokens.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObvovelOfferwall extends Module
{
	private static final String TAG = "AdSystem: NO";
	
	/**
	 * Both calls are posted through the ad system's callback queue; Loaded gets the new ad count,
	 * which is 0 when a language change clears the list.
	 */
	public static interface IObvovelOfferwall
	{
		void OnObvovelOfferwallLoaded(int count);
		void OnObvovelOfferwallLoadFailed();
	}
	final IObvovelOfferwall listener;
	
	/**
	 * One ad built by LoadAd; texturePath points at the icon cached on disk and textureType
	 * follows that file's extension.
	 */
	public static class GameAd
	{
		public static final int TEXTURE_TYPE_UNKNOWN = 0;
		public static final int TEXTURE_TYPE_JPEG = 1;
		public static final int TEXTURE_TYPE_PNG = 2;
		
		@Retention(RetentionPolicy.SOURCE)
		public @interface TextureType {}
		
		public String gameTitle = null;
		public String gameDescription = null;
		public URL link = null;
		
		public String texturePath = null;
		@TextureType public int textureType = TEXTURE_TYPE_UNKNOWN;
	};
	
	private final Map<Integer, Object> parameters;
	
	private final Session.Listener sessionListener = new Session.Listener()
	{
	};
	private final Session session;
	private final ArrayList<GameAd> currentAds = new ArrayList<>();
	
	private interface Task
	{
		void run(Runnable onFinish);
	}
	/**
	 * Pairs each pending task with its token; targetToken is the newest token handed out and
	 * currentToken belongs to the running task, or is 0 when the queue is idle.
	 */
	private final Queue<Pair<Task, Integer>> taskQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Before Start a language change is only stored; after it, the change triggers a reload.
	 */
	private boolean started = false;
	/**
	 * Language is part of every cache path, so each language has its own cached ads.
	 */
	private String language = "en";
	private int targetToken = 0;
	private int currentToken = 0;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	public ObvovelOfferwall(Communicator communicator, IObvovelOfferwall listener, Map<Integer, Object> parameters)
	{
		super(communicator, "ObvovelOfferwall");
		
		this.listener = listener;
		this.parameters = parameters;
		
		session = OpenSession();
		session.SetListener(sessionListener);
		
		PostInit();
	}
	
	/**
	 * Returns null when index is at or past the end of the list.
	 */
	public GameAd GetAdByIndex(int index)
	{
		synchronized(currentAds)
		{
			if (currentAds.size() <= index)
			{
				return null;
			}
			
			return currentAds.get(index);
		}
	}
	
	public int GetAdCount()
	{
		synchronized(currentAds)
		{
			return currentAds.size();
		}
	}
	
	/**
	 * Queues a fetch; a task already running sees the newer token and finishes early, so the
	 * latest request wins.
	 */
	public void RefreshAdsList()
	{
		AddTask(new Task()
		{
			@Override
			public void run(final Runnable onFinish)
			{
				Communicator().PushTask(new Runnable()
				{
					@Override
					public void run()
					{
						RefreshAdsListSync(onFinish);
					}
				}, 0);
			}
		});
	}
	
	/**
	 * Returns true when the fetch is handled: it was canceled and onFinish has run, or the
	 * response parsed and LoadAds owns onFinish. False means the request or parse failed and the
	 * caller must fall back and still run onFinish.
	 */
	private boolean RefreshAds(final Runnable onFinish)
	{
		if(IsTaskCanceled())
		{
			onFinish.run();
			return true;
		}
		
		final JSONObject params = new JSONObject();
		Utils.JSONPut(params, "cm", "appsWall");
		Utils.JSONPut(params, "market", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));
		
		// Blocking request; a null result counts as a failed fetch.
		final String responseData = Connection().SyncRequest(new Request.Data(params));
		
		if(IsTaskCanceled())
		{
			onFinish.run();
			return true;
		}
		
		if(responseData == null)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.d(TAG, "Damaged response received!");
			}

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
					{
						listener.OnObvovelOfferwallLoadFailed();
					}
				}
			});
			return false;
		}
		
		try
		{
			LoadAds(new JSONArray(responseData), true, onFinish);
		}
		catch(JSONException e)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.d(TAG, "Error parsing json data: " + e.getMessage());
			}

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
					{
						listener.OnObvovelOfferwallLoadFailed();
					}
				}
			});
			return false;
		}
		
		// The raw response is saved only after it parsed as a JSON array, so the fallback always
		// reads the last list that parsed.
		synchronized(currentAds)
		{
			SharedPreferences.Editor preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
			preferences.putString("AdSystemObvovelOfferwallResponse", responseData);
			preferences.apply();
		}
		
		return true;
	}
	
	/**
	 * Tries a fresh fetch first; on failure it reloads from the stored response without touching
	 * the disk cache, so the listener may hear a failure followed by a load.
	 */
	private void RefreshAdsListSync(final Runnable onFinish)
	{
		if(IsTaskCanceled())
		{
			onFinish.run();
			return;
		}
		
		if(RefreshAds(onFinish)) return;
		
		if(IsTaskCanceled())
		{
			onFinish.run();
			return;
		}
		
		final SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
		try
		{
			// If the stored text is not a valid array the parse fails and the task just finishes,
			// leaving the current list unchanged.
			LoadAds(new JSONArray(preferences.getString("AdSystemObvovelOfferwallResponse", "")), false, onFinish);
		}
		catch(JSONException e)
		{
			onFinish.run();
		}
	}
	
	/**
	 * With updateCache true each entry first has its disk cache brought up to date and is skipped
	 * if that fails; LoadAd then builds the ad from disk. The finished list replaces currentAds on
	 * the callback queue, where the cancel check runs again because a newer task may have been
	 * queued meanwhile.
	 */
	private void LoadAds(JSONArray data, boolean updateCache, final Runnable onFinish)
	{
		if(IsTaskCanceled())
		{
			onFinish.run();
			return;
		}
		
		final int count = data.length();
		final ArrayList<GameAd> newAds = new ArrayList<>(count);
		
		for (int i = 0; i < count; ++i)
		{
			if(IsTaskCanceled())
			{
				onFinish.run();
				return;
			}
			
			JSONObject adJSON = data.optJSONObject(i);
			// A non-object entry ends the load without publishing anything.
			if (adJSON == null)
			{
				onFinish.run();
				return;
			}
			
			GameAd ad = new GameAd();
			
			if(updateCache && !UpdateAd(adJSON)) continue;
			if(LoadAd(adJSON, ad)) newAds.add(ad);
		}
		
		GetAdSystem().AddCallback(new Runnable()
		{
			@Override
			public void run()
			{
				if(IsTaskCanceled())
				{
					onFinish.run();
					return;
				}
				
				final int count;
				synchronized(currentAds)
				{
					currentAds.clear();
					
					for (GameAd game : newAds)
					{
						currentAds.add(game);
					}
					
					count = currentAds.size();
				}
				
				if (listener != null)
				{
					listener.OnObvovelOfferwallLoaded(count);
				}
				
				onFinish.run();
			}
		});
	}
	
	/**
	 * Builds the ad only from files under <cache>/<AppID>/<language>/: cache.json, a marker named
	 * <h>.hash and the icon named by the last segment of the Icon URL. Any missing or bad piece
	 * deletes the whole directory so the next UpdateAd rebuilds it. Example: AppID 42, language en
	 * and an Icon ending in icon.png give .../ObvovelOfferwall/42/en/icon.png with PNG type.
	 */
	boolean LoadAd(JSONObject data, GameAd ad)
	{
		final int id = Utils.OptIntFormJson(data, "AppID", 0);
		if(id == 0) return false;
		
		final File dir;
		synchronized(currentAds)
		{
			// language is read under the same lock that OnLanguageChanged writes it under.
			dir = new File(getCacheDir(), id + "/" + language);
		}
		final String dirPath = dir + "/";
		
		JSONObject cached = ParseJSONData(dirPath, "cache.json");
		if(null == cached)
		{
			DeleteRecursive(new File(dirPath));
			return false;
		}
		
		final String hash = cached.optString("h", "");
		if(!new File(dirPath + hash + ".hash").exists())
		{
			DeleteRecursive(new File(dirPath));
			return false;
		}
		
		final String textureName = GetTextureName(cached.optString("Icon", ""));
		if(!new File(dirPath + textureName).exists())
		{
			DeleteRecursive(new File(dirPath));
			return false;
		}
		
		final int textureType = GetTextureType(textureName);
		if(textureType == GameAd.TEXTURE_TYPE_UNKNOWN)
		{
			DeleteRecursive(new File(dirPath));
			return false;
		}
		
		ad.textureType = textureType;
		ad.texturePath = dirPath + textureName;
		ad.gameTitle = cached.optString("Name", "");
		ad.gameDescription = cached.optString("Desc", "");
		
		try
		{
			ad.link = new URL(cached.optString("Link", ""));
		}
		catch(MalformedURLException ignored)
		{
			ad.link = null;
		}
		
		if(ad.link == null)
		{
			DeleteRecursive(new File(dirPath));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true at once when the marker for the current h value, the icon and cache.json all
	 * exist; a new h value names a marker that does not exist yet, which forces a rebuild.
	 * Otherwise it wipes the directory, creates the marker, writes the entry's JSON as UTF-8,
	 * downloads the icon, re-encodes it at quality 100 in the format its extension names and saves
	 * it. Any failing step deletes the directory and returns false.
	 */
	private boolean UpdateAd(JSONObject data)
	{
		int id = Utils.OptIntFormJson(data, "AppID", 0);
		int textureType = GetTextureType(GetTextureName(data.optString("Icon", "")));
		
		if(id == 0 || textureType == GameAd.TEXTURE_TYPE_UNKNOWN) return false;
		
		String dirPath;
		synchronized(currentAds)
		{
			dirPath = new File(getCacheDir(), id + "/" + language) + "/";
		}
		
		final String hashName = dirPath + data.optString("h", "") + ".hash";
		final String textureName = dirPath + GetTextureName(data.optString("Icon", ""));
		final String cacheName = dirPath + "cache.json";
		
		if(new File(hashName).exists() && new File(textureName).exists() && new File(cacheName).exists()) return true;
		
		DeleteRecursive(new File(dirPath));
		
		boolean succeeded;
		try
		{
			// The && skips creating the marker when the directories could not be made.
			succeeded = new File(dirPath).mkdirs() && new File(hashName).createNewFile();
		}
		catch(IOException ignored)
		{
			succeeded = false;
		}
		
		if(succeeded)
		{
			try (final FileOutputStream file = new FileOutputStream(cacheName))
			{
				file.write(data.toString().getBytes(Charset.forName("UTF-8")));
			}
			catch(IOException ignored)
			{
				succeeded = false;
			}
		}
		
		if(succeeded)
		{
			try
			{
				final HttpURLConnection connection = (HttpURLConnection) new URL(data.optString("Icon", "")).openConnection();
				
				connection.setDoInput(true);
				connection.connect();
				
				final Bitmap bitmap;
				try (final InputStream input = connection.getInputStream())
				{
					bitmap = BitmapFactory.decodeStream(input);
				}
				finally
				{
					connection.disconnect();
				}
				
				final ByteArrayOutputStream bas = new ByteArrayOutputStream();
				bitmap.compress(textureType == GameAd.TEXTURE_TYPE_JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, bas);
				byte[] textureData = bas.toByteArray();
				
				try (final FileOutputStream file = new FileOutputStream(textureName))
				{
					file.write(textureData);
				}
			}
			catch(Exception ignored)
			{
				// A stream that fails to decode gives a null bitmap, so compress throws and ends
				// up here as well.
				succeeded = false;
			}
		}
		
		if(!succeeded)
		{
			DeleteRecursive(new File(dirPath));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Compares the text after the last dot, ignoring case: icon.PNG gives PNG, a.jpg gives JPEG,
	 * a.jpeg gives unknown; with no dot the whole string is compared.
	 */
	int GetTextureType(String path)
	{
		String extension = path.substring(path.lastIndexOf('.') + 1);
		if(extension.compareToIgnoreCase("png") == 0) return GameAd.TEXTURE_TYPE_PNG;
		if(extension.compareToIgnoreCase("jpg") == 0) return GameAd.TEXTURE_TYPE_JPEG;
		
		return GameAd.TEXTURE_TYPE_UNKNOWN;
	}
	
	String GetTextureName(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	/**
	 * Children go first because a directory must be empty before it can be removed; delete results
	 * are ignored.
	 */
	private void DeleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			File[] children = fileOrDirectory.listFiles();
			
			for (File child : children)
			{
				DeleteRecursive(child);
			}
		}
		
		fileOrDirectory.delete();
	}
	
	/**
	 * Reads the whole file and parses it; any IO or JSON error returns null, which LoadAd treats
	 * as a broken cache.
	 */
	private static JSONObject ParseJSONData(String buildPath, String fileName)
	{
		try
		{
			FileInputStream stream = new FileInputStream(buildPath + fileName);
			
			int size = stream.available();
			byte[] buffer = new byte[size];
			
			///noinspection ResultOfMethodCallIgnored
			stream.read(buffer);
			stream.close();
			
			return new JSONObject(new String(buffer, "UTF-8"));
		}
		catch(IOException | JSONException ignored)
		{
			return null;
		}
	}
	
	/**
	 * Each new token also makes IsTaskCanceled true for whatever task is running. NextTask(0)
	 * starts work only when the queue is idle (currentToken 0); otherwise the running task's
	 * finish starts the next one.
	 */
	private void AddTask(Task task)
	{
		synchronized(taskQueue)
		{
			final int token = ++targetToken;
			taskQueue.add(new Pair<>(task, token));
		}
		
		NextTask(0);
	}
	
	/**
	 * Only the call that carries the running task's token may advance the queue, so stray calls do
	 * nothing. Example: tasks 1 and 2 are queued while 1 runs; task 1 sees 1 != 2, finishes early
	 * and calls NextTask(1), which polls task 2 and sets currentToken to 2. Every task must run
	 * onFinish exactly once, or the queue stalls.
	 */
	private void NextTask(final int lastToken)
	{
		Communicator().PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				final Pair<Task, Integer> pair;
				final int myToken;
				
				synchronized(taskQueue)
				{
					if(lastToken != currentToken) return;
					
					pair = taskQueue.poll();
					if(pair == null)
					{
						// Empty queue: mark it idle so the next AddTask can start it.
						currentToken = 0;
						return;
					}
					
					currentToken = myToken = pair.second;
				}
				
				pair.first.run(new Runnable()
				{
					@Override
					public void run()
					{
						NextTask(myToken);
					}
				});
			}
		}, 0);
	}
	
	/**
	 * True while a task newer than the running one has been queued.
	 */
	private boolean IsTaskCanceled()
	{
		synchronized(taskQueue)
		{
			return currentToken != targetToken;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void Start()
	{
		// The started flag is set inside the task, so it changes in queue order, and then the
		// first fetch runs.
		AddTask(new Task()
		{
			@Override
			public void run(final Runnable onFinish)
			{
				// this lock is needed to make sure there will be no race
				synchronized(currentAds)
				{
					started = true;
				}
				
				Communicator().PushTask(new Runnable()
				{
					@Override
					public void run()
					{
						RefreshAdsListSync(onFinish);
					}
				}, 0);
			}
		});
	}
	
	@Override
	protected void OnLanguageChanged(final String language)
	{
		// Before Start only the stored language changes, because the first fetch will use it.
		synchronized(currentAds)
		{
			if (!started)
			{
				this.language = language;
				return;
			}
		}
		
		AddTask(new Task()
		{
			@Override
			public void run(final Runnable onFinish)
			{
				Communicator().PushTask(new Runnable()
				{
					@Override
					public void run()
					{
						// The language is switched before the cancel check, so it changes even
						// when this task is superseded.
						synchronized(currentAds)
						{
							ObvovelOfferwall.this.language = language;
						}
						
						if (IsTaskCanceled())
						{
							onFinish.run();
							return;
						}
						
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (IsTaskCanceled())
								{
									onFinish.run();
									return;
								}
								
								final boolean callCallback;
								synchronized(currentAds)
								{
									// The old ads are cleared because their cache paths belong to
									// the previous language; the listener hears 0 only if the list
									// was non-empty.
									callCallback = currentAds.size() != 0;
									currentAds.clear();
								}
								
								if (callCallback && listener != null)
								{
									listener.OnObvovelOfferwallLoaded(0);
								}
								
								Communicator().PushTask(new Runnable()
								{
									@Override
									public void run()
									{
										RefreshAdsListSync(onFinish);
									}
								}, 0);
							}
						});
					}
				}, 0);
			}
		});
	}
	
	@Override
	protected JSONObject BuildRefreshQuery(int cacheTime, JSONObject params, boolean common)
	{
		// For the common query only, adds the market ID under providers.Obvovel; the Obvovel
		// object is put only when it has entries, and null otherwise.
		if(common)
		{
			JSONObject providers = params.optJSONObject("providers");
			if(providers == null) providers = new JSONObject();
			
			JSONObject nord = providers.optJSONObject("Obvovel");
			if(nord == null) nord = new JSONObject();
			
			Utils.JSONPut(nord, "Market ID", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));
			
			Utils.JSONPut(providers, "Obvovel", nord.length() > 0 ? nord : null);
			
			Utils.JSONPut(params, "providers", providers);
		}
		
		return params;
	}
	
	File getCacheDir()
	{
		// Prefers the external cache and falls back to internal storage when that is null; all ad
		// data lives under the ObvovelOfferwall folder.
		File cacheDir = GetAdSystem().GetActivity().getExternalCacheDir();
		if (null == cacheDir)
		{
			cacheDir = GetAdSystem().GetActivity().getCacheDir();
		}
		
		return new File(cacheDir, "ObvovelOfferwall");
	}
}
