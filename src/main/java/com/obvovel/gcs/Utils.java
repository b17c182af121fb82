package com.obvovel.gcs;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the class serves one activity per process at a time, and every method is
 * called on the class itself.
 */
public class Utils {
    private static final String TAG = "GCSUtils";

    /**
     * Error codes passed to the native OnFail through OnDLCDownloadFailed, which swaps any of them
     * for DLC_ERROR_NO_INTERNET_CONNECTION while the receiver reports no network.
     */
    private static final int DLC_ERROR_NOT_ENOUGH_SPACE = 0;
    private static final int DLC_ERROR_NO_INTERNET_CONNECTION = 1;
    private static final int DLC_ERROR_TIMEOUT = 2;
    private static final int DLC_ERROR_CANNOT_CONNECT = 3;
    private static final int DLC_ERROR_UNRESOLVED_HOST = 4;
    private static final int DLC_ERROR_UNKNOWN = 5;

    private static final int REQUEST_ERROR_NO_INTERNET_CONNECTION = 9;

    /**
     * Connection timeouts in milliseconds for DownloadFile: 10 s to connect and 20 s without data
     * on a read, after which a SocketTimeoutException reports DLC_ERROR_TIMEOUT.
     */
    private static final int CONNECTION_CONNECT_TIMEOUT = 10000;
    private static final int CONNECTION_READ_TIMEOUT = 20000;

    /**
     * Set by OnCreate and cleared by OnDestroy; a null value is the "not initialized" state that
     * the guarded methods test before touching the platform.
     */
    private static Activity activity = null;

    /**
     * Background looper thread and its handler, created in OnCreate, on which PostRunnable
     * schedules work; OnRunnable therefore runs on this thread and not on the UI thread.
     */
    private static HandlerThread handlerThread = null;
    private static Handler handler = null;

    /**
     * Optional override for RunOnMainThread; when set, it decides which thread runs each callback
     * instead of activity.runOnUiThread.
     */
    private static RunnableHandler runnableHandler = null;

    /**
     * The task most recently posted by PostRunnable, kept so that RemoveRunnable can cancel it;
     * null when nothing is pending.
     */
    private static Runnable runnable = null;

    //the network state change receiver
    private static NetworkChangeReceiver networkChangeReceiver = null;

    private static int downloadIndex = 0;
    /**
     * Counter behind the ids that GetFileHashAsync returns; it is pre-incremented, so the first id
     * is 1.
     */
    private static int dlcCheckIndex = 0;

    /**
     * Shared by DownloadFile and CheckInternetConnection, so at most four of those tasks run at
     * once and the rest wait in the queue.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4);
    /**
     * A separate pool for hashing, so hash requests do not wait behind long downloads.
     */
    private static final ExecutorService fileHashExecutorService = Executors.newFixedThreadPool(4);

    /**
     * Atomic holders because the fetches write them on background or callback threads while the
     * getters may read them from any thread; OnCreate sets them to empty strings before any fetch
     * starts.
     */
    private static final AtomicReference<String> appSetId = new AtomicReference<>();
    private static final AtomicReference<String> advertiserId = new AtomicReference<>();
    private static final AtomicReference<String> adjustAttribution = new AtomicReference<>();

    /**
     * Declared native, so the bodies live in a loaded native library; Java calls them to hand
     * results back.
     */
    public native static void OnRunnable();

    /**
     * Download callbacks keyed by the listener handle and download index that the caller passed to
     * DownloadFile; OnFinish and OnFail go through RunOnMainThread, while OnRegisterProgress is
     * called directly on the pool thread.
     */
    public native static void OnFinish(long listener, int id);
    public native static void OnRegisterProgress(long listener, int id, long progress, long max);
    public native static void OnFail(long listener, int id, int code);

    /**
     * Receives the id returned by GetFileHashAsync and the MD5 hex string, or an empty string on
     * failure, on a hashing pool thread.
     */
    public native static void OnCalculatedHash(int id, String hash);

    /**
     * Called once per queued notification entry, with the message as UTF-8 bytes and the timestamp
     * in seconds.
     */
    public native static void OnPushNotificationAction(byte[] data, String from, boolean local, long timestamp);

    /**
     * OnInternetConnectionCheck reports the result of CheckInternetConnection; the other two
     * report each connectivity broadcast.
     */
    public native static void OnInternetConnectionCheck(boolean connected);
    public native static void OnInternetConnected();
    public native static void OnInternetDisconnected();

    public native static void SetRemoteNotificationToken(String token);

    public native static void Init();

    public native static void OnAdjustDataReceived();

    public native static void OnGooglePlayIntegrityToken(String token);

    /**
     * Sets up all shared state in a fixed order: background looper, activity, identifier fetches,
     * network receiver, native Init, the launch intent, then the notification channel. A second
     * call while an activity is still stored only logs a warning, so OnDestroy must run before
     * OnCreate can set things up again.
     */
    public static void OnCreate(Activity activity)
    {
        if (Utils.activity != null)
        {
            Log.w(TAG, "OnCreate already called.");
            return;
        }

        // Started before the activity is stored, so PostRunnable, which only checks the activity,
        // always finds a live handler after OnCreate.
        handlerThread = new HandlerThread("GCSBackgroundTaskThreadHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        //assign the provided activity to a static variable
        Utils.activity = activity;

        // Empty strings go in first so the getters return "" rather than null until the
        // asynchronous fetches below finish.
        appSetId.set("");
        advertiserId.set("");
        adjustAttribution.set("");

        //fetch the advertiser id
        FetchAdvertiserId();

        //fetch the app set id
        FetchAppSetId();

        //fetch the adjust attribution data
        FetchAdjustData();

        //create an intent filter to listen to network changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        //create the receiver and register it using the filter
        networkChangeReceiver = new NetworkChangeReceiver();
        // Registered on the activity, so OnDestroy has to unregister it from the same activity.
        activity.registerReceiver(networkChangeReceiver, filter);

        // Native Init runs after the activity and receiver are in place, so native code can
        // already use the guarded methods while it starts.
        Init();

        // Handles the intent that launched the activity the same way as later ones, so a
        // notification that started the app is queued as well.
        OnNewIntent(Utils.activity.getIntent());

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            //create the default notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                try
                {
                    // Channel id, name and description come from the application's manifest
                    // meta-data; if the meta-data or a key is missing, the exception lands in the
                    // catch below and no channel is created.
                    Bundle bundle = Utils.activity.getPackageManager().getApplicationInfo(Utils.activity.getPackageName(), PackageManager.GET_META_DATA).metaData;

                    String channelId = bundle.getString("com.obvovel.gcs.notification_channel_id");
                    String channelName = bundle.getString("com.obvovel.gcs.notification_channel_name");
                    String channelDescription = bundle.getString("com.obvovel.gcs.notification_channel_description");

                    // Every notification posted to this channel uses high importance; channels
                    // exist only from API 26, hence the version check.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription(channelDescription);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            //dismiss all previous notifications
            notificationManager.cancelAll();
        }
    }

    /**
     * Stores the handler before delegating, so the handler is replaced even when OnCreate then
     * returns early because it already ran.
     */
    public static void OnCreate(Activity activity, RunnableHandler _runnableHandler)
    {
        runnableHandler = _runnableHandler;
        OnCreate(activity);
    }

    /**
     * Queues a notification carried by the intent and dismisses it from the status bar. The
     * intent's action is stored as the "action" and the bundle's "message" string as the message;
     * a bundle without either is not queued, but its id is still cancelled.
     */
    public static void OnNewIntent(Intent intent)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            // Intents without a "notification" bundle extra, such as a plain launch, are ignored.
            Bundle bundle = intent.getBundleExtra("notification");
            if (bundle != null)
            {
                String from = intent.getAction();
                String message = bundle.getString("message");
                if (from != null && message != null)
                {
                    // Queue kept in the application-wide "GCS::SHARED" preferences, separate from
                    // the per-activity preferences used by SaveCache, so it survives until
                    // CheckPushNotificationActions drains it.
                    SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
                    String value = sharedPreferences.getString("NOTIFICATIONS", "[]");

                    JSONArray array;

                    try
                    {
                        array = new JSONArray(value);
                    }
                    catch (Exception e)
                    {
                        // A stored value that is not valid JSON is dropped and the queue starts
                        // over empty, so one corrupt write cannot block new entries.
                        array = new JSONArray();
                    }

                    try
                    {
                        // Entries written here have no "local" or "timestamp" keys, so
                        // CheckPushNotificationActions fills in false and the current time for
                        // them.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("message", message);
                        jsonObject.put("action", from);

                        array.put(jsonObject);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("NOTIFICATIONS", array.toString());
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so a CheckPushNotificationActions call right after this
                        // already sees the entry.
                        editor.apply();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                //dismiss the notification with the given id
                int id = bundle.getInt("id", -1);
                // A missing id falls back to -1, and negative ids are never cancelled.
                if (id >= 0)
                {
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null)
                    {
                        notificationManager.cancel(id);
                    }
                }
            }
        }
    }

    /**
     * Undoes OnCreate so a later OnCreate can run again; after this, guarded methods log and
     * return their defaults, and RunOnMainThread drops callbacks from downloads still in flight.
     */
    public static void OnDestroy()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            //stop the background handler thread
            if (handlerThread != null)
            {
                // The handler still refers to the stopped looper after this; PostRunnable posts
                // nothing while the activity, cleared below, is null, and OnCreate makes a new one.
                handlerThread.quit();
                handlerThread = null;
            }

            //unregister from network changes
            try
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is caught so the activity is still released.
                activity.unregisterReceiver(networkChangeReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }

            //release the receiver
            networkChangeReceiver = null;
            //release the activity
            activity = null;
        }
    }

    /**
     * Cancels only the task stored in the field; PostRunnable overwrites that field, so after two
     * posts only the later one can be cancelled here.
     */
    public static void RemoveRunnable()
    {
        if (runnable != null)
        {
            // handler is never null here, because runnable is set only by PostRunnable, which
            // needs the activity, and the activity is set only after the handler exists.
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * Schedules one call to the native OnRunnable after delay milliseconds on the background
     * looper; for example, a delay of 0 runs it as soon as the looper is free.
     */
    public static void PostRunnable(final int delay)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            runnable = new Runnable() {
                public void run() {
                    // The field is cleared before the native call so that, if OnRunnable posts a
                    // new task, the new one is not wiped out afterwards.
                    runnable = null;
                    OnRunnable();
                }
            };
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Hands every queued notification entry to native code on the main thread and then empties the
     * stored queue. If the stored value cannot be parsed, the exception is printed and nothing is
     * delivered or cleared.
     */
    public static void CheckPushNotificationActions()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            final SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
            String value = sharedPreferences.getString("NOTIFICATIONS", "[]");

            final JSONArray array;
            try
            {
                array = new JSONArray(value);
                // The array is parsed on the calling thread and captured as final; delivery, and
                // clearing the preferences, happen later on the main thread.
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int index = 0; index < array.length(); index++)
                        {
                            JSONObject jsonObject = null;
                            try
                            {
                                jsonObject = array.getJSONObject(index);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                            if (jsonObject != null)
                            {
                                try
                                {
                                    // An entry without a "timestamp" gets the current time in
                                    // whole seconds, for example 12,345,678 ms gives 12,345; an
                                    // entry without a "message" or "action" throws, is printed and
                                    // is skipped.
                                    OnPushNotificationAction(jsonObject.getString("message").getBytes(StandardCharsets.UTF_8), jsonObject.getString("action"), jsonObject.optBoolean("local", false), jsonObject.optLong("timestamp", System.currentTimeMillis() / 1000));
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                // Runs after each readable entry, even one whose delivery threw,
                                // and stores an empty queue; the loop keeps iterating over the
                                // in-memory copy, so the remaining entries are still delivered
                                // once.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("NOTIFICATIONS", "[]");
                                editor.apply();
                            }
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the request to the LocalNotifications instance for this activity; without an activity
     * it only logs.
     */
    public static void ScheduleLocalNotification(String text, long time)
    {
        if (activity == null)
        {
            Log.w(TAG, "ScheduleLocalNotification: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            LocalNotifications.GetInstance(activity).ScheduleLocalNotification(text, time);
        }
    }

    /**
     * Same delegation as above, with a title, action and time zone.
     */
    public static void ScheduleLocalNotification(String title, String text, String action, long time, String timeZone)
    {
        if (activity == null)
        {
            Log.w(TAG, "ScheduleLocalNotification: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            LocalNotifications.GetInstance(activity).ScheduleLocalNotification(title, text, action, time, timeZone);
        }
    }

    /**
     * Dismissal is delegated the same way and needs the activity.
     */
    public static void DismissAllLocalNotifications()
    {
        if (activity == null)
        {
            Log.w(TAG, "DismissAllLocalNotifications: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            LocalNotifications.GetInstance(activity).DismissAllLocalNotifications();
        }
    }

    /**
     * Stores a string in this activity's private preferences, not in the "GCS::SHARED" file;
     * apply() writes to disk asynchronously.
     */
    public static void SaveCache(String key, String value)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();

            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Returns "" both for a missing key and when there is no activity, so callers cannot tell
     * either case from a stored empty string.
     */
    public static String LoadCache(String key)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        else
        {
            return activity.getPreferences(Context.MODE_PRIVATE).getString(key, "");
        }
    }

    /**
     * Removal goes to the same per-activity preferences file that SaveCache writes.
     */
    public static void RemoveCache(String key)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else
        {
            SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();

            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Returns the manifest versionName of this package, or "" when there is no activity or the
     * package lookup throws.
     */
    public static String GetVersion()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        else
        {
            try
            {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(Utils.activity.getPackageName(), 0);
                return packageInfo.versionName;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the integer versionCode, or -1 as the failure value when there is no activity or the
     * lookup throws.
     */
    public static int GetBuild()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return -1;
        }
        else
        {
            try
            {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(Utils.activity.getPackageName(), 0);
                return packageInfo.versionCode;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static String GetDeviceModel()
    {
        return Build.MODEL;
    }

    public static String GetDeviceOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Prefers the mobile network's country code and falls back to the default locale's country,
     * both upper-cased. With no activity the getSystemService call throws a NullPointerException,
     * which the catch absorbs, so the locale value is returned.
     */
    public static String GetDeviceRegion()
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
            {
                String iso = telephonyManager.getNetworkCountryIso();
                // With no mobile network the ISO code is empty, so an empty value also falls
                // through to the locale.
                if (iso.length() > 0)
                {
                    return iso.toUpperCase();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Locale.getDefault().getCountry().toUpperCase();
    }

    /**
     * Reads Settings.Secure.ANDROID_ID; a null activity throws inside the try, so "" is returned.
     */
    public static String GetDeviceIdentifier()
    {
        try
        {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the SHA-1 digest of the app's signing certificate as Base64 with whitespace removed,
     * or "" when anything fails or no signature is listed.
     */
    public static String GetCertificateHash()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        else
        {
            try
            {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                // The loop returns on its first pass, so only the first listed signature counts.
                for (Signature signature : info.signatures)
                {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                    messageDigest.update(signature.toByteArray());
                    // A 20-byte SHA-1 digest encodes to 28 Base64 characters; Base64.DEFAULT adds
                    // line breaks, which the replaceAll removes so the value fits on one line.
                    return new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT)).replaceAll("[\\n\\t ]", "");
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e("name not found", e.toString());
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e("no such an algorithm", e.toString());
            }
            catch (Exception e)
            {
                Log.e("exception", e.toString());
            }
        }
        return "";
    }

    public static String GetDeviceLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String GetPackageName()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        else
        {
            return activity.getPackageName();
        }
    }

    /**
     * Reads the same ANDROID_ID setting as GetDeviceIdentifier but also logs an error when the
     * read fails; it also returns "" with no activity.
     */
    public static String GetAndroidID()
    {
        try
        {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            Log.e(TAG, "GetAndroidID error");
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" until FetchAdvertiserId succeeds, and also when it fails.
     */
    public static String GetAdvertiserID()
    {
        return advertiserId.get();
    }

    public static String GetAppSetID()
    {
        return appSetId.get();
    }

    public static String GetAdjustAttribution()
    {
        return adjustAttribution.get();
    }

    /**
     * Computes the MD5 of a file given relative to GetPathToRootFolder and returns 32 lowercase
     * hex characters, or "" if the file cannot be opened or read.
     */
    public static String GetFileHash(String _path)
    {
        String md5 = "";
        InputStream inputStream = null;
        try
        {
            _path = GetPathToRootFolder() + _path;

            inputStream = new FileInputStream(_path);
            byte[] buffer = new byte[8192];
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            int read = 0;
            // Reads in 8 KB chunks until read returns -1; a zero-length read adds nothing to the
            // digest.
            while (read != -1)
            {
                read = inputStream.read(buffer);

                if (read > 0)
                {
                    messageDigest.update(buffer, 0, read);
                }
            }

            // For example, the digest of an empty file is still 16 bytes, so a readable empty file
            // gives 32 hex characters and never "".
            md5 = ConvertHashToString(messageDigest.digest());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    /**
     * Starts GetFileHash on the hashing pool and returns the id right away; the same id comes back
     * with the result in OnCalculatedHash, so callers can match results that finish out of order.
     */
    public static int GetFileHashAsync(final String _path)
    {
        // Each call gets a new id: 1, 2, 3 and so on.
        final int index = ++dlcCheckIndex;
        fileHashExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final String hash = GetFileHash(_path);
                OnCalculatedHash(index, hash);
            }
        });
        return index;
    }

    /**
     * Returns the SHA-1 of the bytes as 40 lowercase hex characters through AsHex, or "" if the
     * algorithm is not available.
     */
    public static String GetDataHash(byte[] dataToHash)
    {
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }

        messageDigest.update(dataToHash);
        return AsHex(messageDigest.digest());
    }

    /**
     * File.mkdirs returns true only if it created the directory, so an existing directory gives
     * false.
     */
    public static boolean MakeDir(String _path)
    {
        File file = new File(_path);
        return file.mkdirs();
    }

    /**
     * Downloads a URL to a path relative to GetPathToRootFolder on the shared pool, writing first
     * to path + ".tmp" and resuming from that file if it exists. Progress goes to
     * OnRegisterProgress for each chunk, success to OnFinish, and each failure to a single
     * OnDLCDownloadFailed call. A failed download keeps its .tmp file, so the next call for the
     * same path resumes from the bytes already saved.
     */
    public static void DownloadFile(final long _listener, final String _url, final String _path, final String player, int bias, final int index)
    {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Up to three attempts; only a SocketException loops back for another, and every
                // other outcome returns from the task.
                int retry = 3;

                while (retry-- > 0)
                {
                    try
                    {
                        // With no activity the root is "", and a bare file name then has no
                        // parent, so the null parent throws and the outer catch reports
                        // DLC_ERROR_UNKNOWN.
                        String path = GetPathToRootFolder() + _path;
                        File dirs = new File(path);
                        dirs = dirs.getParentFile();
                        // Creates the target's directories before anything is written, because
                        // FileOutputStream does not create missing folders.
                        dirs.mkdirs();

                        boolean resume = false;

                        File tmp = null;

                        long totalSize = 0;
                        long currentSize = 0;
                        HttpURLConnection connection = null;
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try
                        {
                            tmp = new File(path + ".tmp");
                            resume = tmp.exists();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            if (resume)
                            {
                                // The resume offset is the size of the leftover .tmp file; for
                                // example, 1,000 bytes saved ask the server for "bytes=1000-".
                                currentSize = tmp.length();
                            }

                            URL url = new URL(_url);
                            connection = (HttpURLConnection) url.openConnection();

                            // Caching is off so a resumed range request is not answered from a
                            // local HTTP cache.
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                            connection.setReadTimeout(CONNECTION_READ_TIMEOUT);

                            if (resume)
                            {
                                connection.setRequestProperty("Range", "bytes=" + currentSize + "-");
                            }

                            // Sent on every attempt, as given, in a request header named "Player".
                            connection.setRequestProperty("Player", player);

                            connection.connect();

                            int code = connection.getResponseCode();

                            // Both 200 and 206 are accepted; a 200 reply carries the whole file, so
                            // it replaces an existing .tmp file. Any other status ends the download
                            // without a retry. Only 408 and 504 map to a timeout.
                            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                            {
                                if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                                {
                                    OnDLCDownloadFailed(_listener, index, DLC_ERROR_TIMEOUT);
                                }
                                else
                                {
                                    OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                                }
                                return;
                            }
                            else
                            {
                                if (code == HttpURLConnection.HTTP_OK)
                                {
                                    resume = false;
                                    currentSize = 0;
                                }
                                String connectionLength = connection.getHeaderField("Content-Length");
                                if (connectionLength != null && connectionLength.length() > 0)
                                {
                                    // For a 206 reply Content-Length covers only the rest, so the
                                    // total adds the bytes already saved: 1,000 saved plus a
                                    // length of 500 gives 1,500. For a 200 reply currentSize was
                                    // reset to 0, so the total is just the length.
                                    totalSize = currentSize + Long.parseLong(connectionLength);
                                }
                                else
                                {
                                    // Without a Content-Length the total is just the bytes already
                                    // saved, so the progress value can grow past that maximum
                                    // while the download runs.
                                    totalSize = currentSize;
                                }

                                inputStream = connection.getInputStream();
                                // Appends to the .tmp file when resuming and truncates it after a
                                // 200 reply, which matches how currentSize was set above.
                                outputStream = new FileOutputStream(path + ".tmp", resume);

                                byte[] buffer = new byte[8192];

                                while (true)
                                {
                                    int read = inputStream.read(buffer);
                                    if (read == -1)
                                    {
                                        break;
                                    }

                                    currentSize += read;

                                    // Called on the pool thread, before the chunk is written, with
                                    // cumulative bytes and the expected total.
                                    OnRegisterProgress(_listener, index, currentSize, totalSize);

                                    try
                                    {
                                        outputStream.write(buffer, 0, read);
                                        outputStream.flush();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                        // Any write failure is reported as not enough space,
                                        // whatever the actual cause of the IOException.
                                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_NOT_ENOUGH_SPACE);
                                        outputStream.close();
                                        inputStream.close();
                                        return;
                                    }
                                }

                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();

                                // An existing file at the final path is deleted first, so the
                                // finished .tmp can take that name.
                                new File(path).delete();
                                new File(path + ".tmp").renameTo(new File(path));

                                // Completion goes through RunOnMainThread, unlike progress, so
                                // with no activity the OnFinish call is dropped.
                                RunOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        OnFinish(_listener, index);
                                    }
                                });
                                return;
                            }
                        }
                        catch (UnknownHostException e)
                        {
                            // UnknownHostException is a subclass of IOException, so it has to be
                            // caught before the IOException clause to get its own code; the same
                            // order matters for SocketException and SocketTimeoutException.
                            OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNRESOLVED_HOST);
                            return;
                        }
                        catch (SocketException e)
                        {
                            //the connection dropped, try again after a short pause
                        }
                        catch (SocketTimeoutException e)
                        {
                            // Thrown when the 10 s connect or 20 s read timeout runs out; no retry
                            // follows.
                            OnDLCDownloadFailed(_listener, index, DLC_ERROR_TIMEOUT);
                            return;
                        }
                        catch (IOException e)
                        {
                            // Any other I/O failure, including one on connect or while reading the
                            // body, ends the task as DLC_ERROR_CANNOT_CONNECT.
                            OnDLCDownloadFailed(_listener, index, DLC_ERROR_CANNOT_CONNECT);
                            return;
                        }
                        catch (Exception e)
                        {
                            OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                            return;
                        }
                        finally
                        {
                            // Runs on every path, including the returns above and the
                            // SocketException retry, so each attempt releases its streams and
                            // connection before the next one.
                            try
                            {
                                if (outputStream != null)
                                {
                                    outputStream.close();
                                }
                                if (inputStream != null)
                                {
                                    inputStream.close();
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            if (connection != null)
                            {
                                connection.disconnect();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Catches failures outside the inner try, such as the null parent
                        // directory, and ends the task.
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                        return;
                    }

                    try
                    {
                        // The pause is reached only after a SocketException; an interrupted sleep
                        // ends the task as DLC_ERROR_UNKNOWN.
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                        return;
                    }
                }

                // Reached only after three SocketException attempts, each followed by a 500 ms
                // pause, so about 1.5 s of pauses before this report.
                OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
            }
        });
    }

    /**
     * Returns free bytes on the primary external storage as available blocks times block size; for
     * example, 1,000 blocks of 4,096 bytes give 4,096,000.
     */
    public static long GetFreeSpaceOnDevice()
    {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (GetAvailableBlocks(statFs) * GetBlocksSize(statFs));
    }

    /**
     * Milliseconds since boot, including deep sleep, so it keeps counting while the device sleeps
     * and is unaffected by clock changes.
     */
    public static long GetUpTime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Returns the app's external files directory, or its internal files directory when external
     * storage is unavailable, always ending in "/" so relative paths can simply be appended; with
     * no activity it returns "".
     */
    public static String GetPathToRootFolder()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        else
        {
            File file = activity.getExternalFilesDir(null);
            if (file == null)
            {
                file = new File(activity.getFilesDir(), "");
            }
            return file.getAbsolutePath() + "/";
        }
    }

    /**
     * Checks only the current active network's state, without any request, and returns at once;
     * CheckInternetConnection does the reachability test.
     */
    public static boolean IsConnectedToInternet()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }
        else
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null)
            {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return (networkInfo != null && networkInfo.isConnected());
            }
            return false;
        }
    }

    /**
     * Tries the first size URLs in order on the shared pool and reports true through
     * OnInternetConnectionCheck as soon as one answers 200, or false once all have failed. A size
     * of 0 reports false at once; an index past the array's end throws inside the try and just
     * counts as a failed URL.
     */
    public static void CheckInternetConnection(final String[] _urls, final int size)
    {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                for (int index = 0; index < size; index++)
                {
                    HttpURLConnection connection = null;
                    try
                    {
                        URL url = new URL(_urls[index]);
                        connection = (HttpURLConnection) url.openConnection();

                        connection.setRequestProperty("User-Agent", "Test");
                        connection.setRequestProperty("Connection", "close");
                        // Each probe waits at most 5 s to connect.
                        connection.setConnectTimeout(5000);
                        connection.connect();

                        // Any status other than 200, including redirects that are not followed,
                        // moves on to the next URL.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            RunOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    OnInternetConnectionCheck(true);
                                }
                            });
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                    }
                }

                // Reached only when no URL answered 200.
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnectionCheck(false);
                    }
                });
            }
        });
    }

    /**
     * Requests a Play Integrity token through reflection, so the app runs without the Play
     * Integrity library; without it, or without an activity, it only logs. The token arrives later
     * through OnGooglePlayIntegrityToken, and any failure while building the request is printed
     * without a callback.
     */
    public static void InitGooglePlayIntegrity(final String nonce)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        else
        {
            try
            {
                Class.forName("com.google.android.play.core.integrity.IntegrityManagerFactory");
            }
            catch (Exception e)
            {
                Log.w(TAG, "InitGooglePlayIntegrity: IntegrityManagerFactory not found.");
                return;
            }
        }

        try
        {
            // The nonce is turned into the 40-character SHA-1 hex string of its UTF-8 bytes; a
            // null nonce throws here and is printed by the outer catch.
            String hashedNonce = GetDataHash(nonce.getBytes("UTF-8"));
            // Those 40 ASCII characters encode to 56 Base64 characters, and this string is what
            // goes to setNonce.
            final String enc64Nonce = Base64.encodeToString(hashedNonce.getBytes(), Base64.DEFAULT);

            Class<?> integrityManagerFactoryClass = Class.forName("com.google.android.play.core.integrity.IntegrityManagerFactory");

            Class<?> integrityManagerClass = Class.forName("com.google.android.play.core.integrity.IntegrityManager");

            Method method = integrityManagerFactoryClass.getMethod("create", Context.class);

            // IntegrityManagerFactory.create is static, hence the null receiver; it gets the
            // application context so the manager does not hold the activity.
            final Object integrityManager = method.invoke(null, activity.getApplicationContext());

            Class<?> integrityTokenRequestBuilderClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest$Builder");
            Class<?> integrityTokenRequestClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest");

            Method method2 = integrityTokenRequestClass.getMethod("builder");
            // builder() is static, so Method.invoke ignores the object passed as the receiver.
            Object integrityTokenRequestBuilder = method2.invoke(integrityTokenRequestBuilderClass);

            Method method3 = integrityTokenRequestBuilderClass.getMethod("setNonce", String.class);
            Method method4 = integrityTokenRequestBuilderClass.getMethod("build");

            method3.invoke(integrityTokenRequestBuilder, enc64Nonce);

            Object integrityTokenRequest = method4.invoke(integrityTokenRequestBuilder);

            Method method5 = integrityManagerClass.getMethod("requestIntegrityToken", integrityTokenRequestClass);

            // requestIntegrityToken returns a Play services Task; the listener attached below
            // receives its result.
            Object task = method5.invoke(integrityManager, integrityTokenRequest);

            Class<?> onSuccessListenerCallbackClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");

            Method method6 = task.getClass().getMethod("addOnSuccessListener", onSuccessListenerCallbackClass);

            // A dynamic proxy implements OnSuccessListener, because its interface is only
            // available through reflection; onSuccess reads IntegrityTokenResponse.token() and
            // passes it to native code.
            Object newOnSuccessListener = Proxy.newProxyInstance(onSuccessListenerCallbackClass.getClassLoader(), new Class[]{onSuccessListenerCallbackClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onSuccess"))
                    {
                        try
                        {
                            Class<?> integrityTokenResponseClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenResponse");

                            String token = (String) integrityTokenResponseClass.getMethod("token").invoke(args[0]);

                            OnGooglePlayIntegrityToken(token);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // The listener's method returns void, so this value is ignored; every
                        // other method called on the proxy gets -1.
                        return 1;
                    }
                    return -1;
                }
            });

            // Task listeners added without an executor run on the main thread, so the token
            // callback arrives there; only success is listened for, so a failed request produces
            // no callback.
            method6.invoke(task, newOnSuccessListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the AppSet client, through reflection, for this app's app-set id and stores it in
     * appSetId when the Task succeeds. A failure, a cancellation or a missing library leaves "".
     */
    private static void FetchAppSetId()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            appSetId.set("");
            return;
        }

        try
        {
            Class<?> appSetClass = Class.forName("com.google.android.gms.appset.AppSet");

            // AppSet.getClient is static and receives the activity as its Context.
            Object appSetObject = appSetClass.getMethod("getClient", Context.class).invoke(null, activity);
            Object task = appSetObject.getClass().getMethod("getAppSetIdInfo").invoke(appSetObject);

            Class<?> taskClass = task.getClass();

            Class<?> onSuccessListenerCallbackClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            Class<?> onFailureListenerCallbackClass = Class.forName("com.google.android.gms.tasks.OnFailureListener");
            Class<?> onCanceledListenerCallbackClass = Class.forName("com.google.android.gms.tasks.OnCanceledListener");

            // The three listener-adding methods are looked up on the Task's runtime class, by the
            // listener interfaces loaded above.
            final Method success = taskClass.getMethod("addOnSuccessListener", onSuccessListenerCallbackClass);
            final Method failure = taskClass.getMethod("addOnFailureListener", onFailureListenerCallbackClass);
            final Method canceled = taskClass.getMethod("addOnCanceledListener", onCanceledListenerCallbackClass);

            // Each proxy responds only to its own interface method and sets the holder; the
            // success proxy also falls back to "" if reading getId fails.
            Object newOnSuccessListener = Proxy.newProxyInstance(onSuccessListenerCallbackClass.getClassLoader(), new Class[]{onSuccessListenerCallbackClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onSuccess"))
                    {
                        try
                        {
                            Class<?> appSetIdInfoClass = Class.forName("com.google.android.gms.appset.AppSetIdInfo");

                            String id = (String) appSetIdInfoClass.getMethod("getId").invoke(args[0]);

                            appSetId.set(id);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "FetchAppSetId: onFailedToFetch");
                            e.printStackTrace();
                            appSetId.set("");
                        }
                        return 1;
                    }
                    return -1;
                }
            });

            Object newOnFailureListener = Proxy.newProxyInstance(onFailureListenerCallbackClass.getClassLoader(), new Class[]{onFailureListenerCallbackClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onFailure"))
                    {
                        Log.e(TAG, "FetchAppSetId: onFailure");
                        ((Exception) args[0]).printStackTrace();
                        appSetId.set("");
                        return 1;
                    }
                    return -1;
                }
            });

            Object newOnCanceledListener = Proxy.newProxyInstance(onCanceledListenerCallbackClass.getClassLoader(), new Class[]{onCanceledListenerCallbackClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onCanceled"))
                    {
                        Log.e(TAG, "FetchAppSetId: onCancelled");
                        appSetId.set("");
                        return 1;
                    }
                    return -1;
                }
            });

            // All three listeners go on the same Task, and only the one matching the Task's
            // outcome fires.
            success.invoke(task, newOnSuccessListener);
            failure.invoke(task, newOnFailureListener);
            canceled.invoke(task, newOnCanceledListener);
        }
        catch (Exception e)
        {
            // Reached when the library is absent or any reflective step throws.
            appSetId.set("");
        }
    }

    /**
     * Reads the advertising id through reflection on a new thread, because getAdvertisingIdInfo is
     * a blocking call that the library rejects on the main thread. Any failure, including a
     * missing library, stores "".
     */
    private static void FetchAdvertiserId()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            advertiserId.set("");
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try
                {
                    Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);

                    Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, activity);

                    Class<?> advertisingIdInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                    Method getIdMethod = advertisingIdInfoClass.getMethod("getId");

                    String id = (String) getIdMethod.invoke(advertisingIdInfo);

                    // Stores whatever getId returned.
                    advertiserId.set(id);
                }
                catch (Exception e)
                {
                    advertiserId.set("");
                }
            }
        }).start();
    }

    /**
     * Reads a public field by name through reflection and returns its toString(), or "" when the
     * field is missing, unreadable or null.
     */
    private static String GetAttributionValue(Class<?> c, Object o, String valueName)
    {
        try
        {
            Object value = c.getField(valueName).get(o);
            if (value != null)
            {
                return value.toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the current attribution from the attribution library through reflection and stores it
     * as one comma-separated string. It returns false only while the library reports no
     * attribution yet, which keeps FetchAdjustData polling; a value or an exception returns true.
     */
    private static boolean GetAdjustData()
    {
        try
        {
            Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");

            Object attributionObject = adjustClass.getMethod("getAttribution").invoke(null);
            if (attributionObject != null)
            {
                List<String> strings = new ArrayList<>();

                Class<?> attributionClass = Class.forName("com.adjust.sdk.AdjustAttribution");
                String costAmount = "";
                try
                {
                    // costAmount is a primitive double field and is read with getDouble; if that
                    // fails it stays "", keeping its position in the list.
                    costAmount = String.valueOf(attributionClass.getField("costAmount").getDouble(attributionObject));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Fixed order of eleven fields: tracker token, tracker name, network, campaign, ad
                // group, creative, click label, adid, cost type, cost amount, cost currency.
                strings.add(GetAttributionValue(attributionClass, attributionObject, "trackerToken"));
                strings.add(GetAttributionValue(attributionClass, attributionObject, "trackerName"));
                strings.add(GetAttributionValue(attributionClass, attributionObject, "network"));
                strings.add(GetAttributionValue(attributionClass, attributionObject, "campaign"));
                strings.add(GetAttributionValue(attributionClass, attributionObject, "adgroup"));
                strings.add(GetAttributionValue(attributionClass, attributionObject, "creative"));
                strings.add(GetAttributionValue(attributionClass, attributionObject, "clickLabel"));
                strings.add(GetAttributionValue(attributionClass, attributionObject, "adid"));
                strings.add(GetAttributionValue(attributionClass, attributionObject, "costType"));
                strings.add(costAmount);
                strings.add(GetAttributionValue(attributionClass, attributionObject, "costCurrency"));

                // For example, eleven empty values join to ten commas, so positions stay stable
                // whichever fields are empty.
                adjustAttribution.set(TextUtils.join(",", strings));
                return true;
            }
        }
        catch (Exception e)
        {
            // A reflection failure stores "" and still returns true, so polling stops instead of
            // retrying forever on an error.
            adjustAttribution.set("");
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Polls GetAdjustData every 100 ms on its own thread until it returns true, then calls
     * OnAdjustDataReceived from that thread. If the attribution library cannot be loaded it only
     * logs a warning and starts no thread.
     */
    private static void FetchAdjustData()
    {
        try
        {
            // This load checks that the library is present before a polling thread starts.
            Class.forName("com.adjust.sdk.Adjust");
        }
        catch (Exception e)
        {
            Log.w(TAG, "FetchAdjustData: Adjust not found.");
            return;
        }

        new Thread() {
            public void run() {
                // isAlive() is true for the thread that is running, so the loop ends only through
                // the return.
                while (isAlive())
                {
                    if (GetAdjustData())
                    {
                        OnAdjustDataReceived();
                        return;
                    }

                    try
                    {
                        // An interrupted sleep is printed and polling continues.
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Writes each byte as two lowercase hex digits: -85, which is 0xAB, gives 'a' from the high
     * nibble and then 'b' from the low nibble.
     */
    private static String convertToHex(byte[] data)
    {
        StringBuilder builder = new StringBuilder();
        for (byte b : data)
        {
            //high nibble first, then low nibble
            int nibble = (b >>> 4) & 0x0F;
            for (int half = 0; half < 2; half++)
            {
                // Nibbles 0 to 9 map to '0' to '9' and 10 to 15 map to 'a' to 'f'.
                builder.append((char) ((nibble >= 0 && nibble <= 9) ? ('0' + nibble) : ('a' + nibble - 10)));
                nibble = b & 0x0F;
            }
        }
        return builder.toString();
    }

    /**
     * Turns a digest into lowercase hex, two digits per byte, as GetFileHash needs.
     */
    private static String ConvertHashToString(byte[] messageDigest)
    {
        StringBuilder md5 = new StringBuilder();
        for (byte b : messageDigest)
        {
            //adding 256 keeps a leading zero that is then cut off with the extra digit
            md5.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
        }
        return md5.toString();
    }

    /**
     * Converts bytes to lowercase hex, two digits per byte, for GetDataHash; for example, 0x0A
     * appends "0" and then "a".
     */
    private static String AsHex(byte[] buffer)
    {
        StringBuilder strbuf = new StringBuilder(buffer.length * 2);
        int i;

        for (i = 0; i < buffer.length; i++)
        {
            // Values below 0x10 give a single digit from Long.toString, so a "0" is put in front
            // to keep two digits.
            if ((buffer[i] & 0xff) < 0x10)
            {
               strbuf.append("0");
            }

            strbuf.append(Long.toString(buffer[i] & 0xff, 16));
        }

        return strbuf.toString();
   }

    /**
     * Sends a callback to the thread that native code expects. With no activity the runnable is
     * dropped with a warning and never runs, so results that arrive after OnDestroy are lost.
     */
    private static void RunOnMainThread(final Runnable runnable)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
        }
        else if (runnableHandler != null)
        {
            // A registered RunnableHandler takes priority and gets every callback that is routed
            // here.
            runnableHandler.handle(runnable);
        }
        else
        {
            // runOnUiThread runs the task immediately when it is called on the UI thread, and
            // posts it otherwise.
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Every download failure goes through here, so the code can be changed to the no-connection
     * code when the receiver last reported no network.
     */
    private static void OnDLCDownloadFailed(final long _listener, final int _id, final int _errorCode)
    {
        RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The connected flag is read when the runnable runs on the main thread, not when
                // the failure happened; it starts true, so before any broadcast the original code
                // is passed on.
                OnFail(_listener, _id, NetworkChangeReceiver.connected? _errorCode:DLC_ERROR_NO_INTERNET_CONNECTION);
            }
        });
    }

    /**
     * From API 18 the long getters are used, so large volumes do not overflow int; older versions
     * only have the int getters.
     */
    private static long GetAvailableBlocks(StatFs statFs)
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)? statFs.getAvailableBlocksLong():statFs.getAvailableBlocks();
    }

    private static long GetBlocksSize(StatFs statFs)
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)? statFs.getBlockSizeLong():statFs.getBlockSize();
    }

    /**
     * Lets the host choose which thread runs callbacks instead of the activity's UI thread.
     */
    public interface RunnableHandler
    {
        void handle(Runnable runnable);
    }

    /**
     * Receives connectivity broadcasts for the receiver registered in OnCreate, updates the shared
     * connected flag and calls the matching native callback through RunOnMainThread.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver
    {
        /**
         * Static and written from onReceive; OnDLCDownloadFailed reads it to decide whether to
         * report DLC_ERROR_NO_INTERNET_CONNECTION.
         */
        public static boolean connected = true;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = (connectivityManager != null)? connectivityManager.getActiveNetworkInfo():null;

            // Only the active network counts, and no active network counts as disconnected.
            connected = (networkInfo != null && networkInfo.isConnected());

            // Each broadcast produces a callback even when the state has not changed since the
            // last one.
            if (connected)
            {
                Utils.RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnected();
                    }
                });
            }
            else
            {
                Utils.RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetDisconnected();
                    }
                });
            }
        }
    }
}
