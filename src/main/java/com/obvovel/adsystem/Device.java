/*
 * Collects device, app, locale and network facts into public static fields that other code reads
 * after Init. Every lookup except the advertising ID runs on the caller's thread. The advertising
 * ID is fetched by a background thread through reflection, and that thread then runs the caller's
 * callback. Each lookup has its own try block, so a failure leaves only that field at a fallback
 * ("-", "", null, 0 or an "Unknown" text) and the rest still run. Errors are logged only when the
 * ad system is in debug mode.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvovel.adsystem.AdSystem.EMarket;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class Device
{
  /**
   * ANDROID_ID is null if the settings lookup throws. ADVERTISING_ID stays null until the
   * background lookup in Init succeeds, and is set to null if that lookup fails.
   */
  static public String ANDROID_ID = null;
  static public String ADVERTISING_ID = null;
  /**
   * These defaults are what callers see before Init runs or when a lookup has nothing to report;
   * APP_CODE 0 and the "-" texts mark missing data.
   */
  static public String APP_VERSION = "Unknown app version";
  static public int APP_CODE = 0;
  static public String DEVICE_NAME = "Unknown device";
  static public String NETWORK_COUNTRY_ISO = "-";
  static public String OPERATOR_NAME = "-";
  static public EMarket MARKET = EMarket.GOOGLE;
  static public boolean ROOTED = false;

  static public String LOCALE_COUNTRY = "";
  static public String LOCALE_LANG = "";

  /**
   * adSystem, activity and onAdvertisingIdReceived are dereferenced and must not be null. The
   * telephony manager, package info and locale are fetched first and reused, so a null from one of
   * them only skips the fields that depend on it.
   */
  static public void Init(final AdSystem adSystem, final Activity activity, final EMarket marketType, final Runnable onAdvertisingIdReceived)
  {
    TelephonyManager telephonyManager = null;
    try
    {
      telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
    }
    catch (Exception e)
    {
      if (adSystem.IsInDebugMode())
        Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
    }

    PackageInfo info = null;
    try
    {
      info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    }
    catch (Exception e)
    {
      if (adSystem.IsInDebugMode())
        Log.e("AdSystem: Device", "Error getting packet info from package manager (" + e.getMessage() + ")");
    }

    Locale locale = null;
    try
    {
      locale = Locale.getDefault();
    }
    catch (Exception e)
    {
      if (adSystem.IsInDebugMode())
        Log.e("AdSystem: Device", "Error getting locale (" + e.getMessage() + ")");
    }

    try
    {
      ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    catch (Exception e)
    {
      ANDROID_ID = null;
      if (adSystem.IsInDebugMode())
        Log.e("AdSystem: Device", "Error getting android ID (" + e.getMessage() + ")");
    }

    try
    {
      // Without a telephony manager the field keeps its current value. A null from
      // getNetworkCountryIso throws at length(), and the catch falls back to "-"; an empty code
      // also becomes "-".
      if (telephonyManager != null)
        NETWORK_COUNTRY_ISO = telephonyManager.getNetworkCountryIso();

      if (NETWORK_COUNTRY_ISO.length() == 0)
        NETWORK_COUNTRY_ISO = "-";
    }
    catch (Exception e)
    {
      NETWORK_COUNTRY_ISO = "-";
      if (adSystem.IsInDebugMode())
        Log.e("AdSystem: Device", "Error getting country ISO code (" + e.getMessage() + ")");
    }

    try
    {
      // The fallbacks match the country code: an empty or failing lookup gives "-".
      if (telephonyManager != null)
        OPERATOR_NAME = telephonyManager.getNetworkOperatorName();

      if (OPERATOR_NAME.length() == 0)
        OPERATOR_NAME = "-";
    }
    catch (Exception e)
    {
      OPERATOR_NAME = "-";
      if (adSystem.IsInDebugMode())
        Log.e("AdSystem: Device", "Error getting operator name (" + e.getMessage() + ")");
    }

    final TelephonyManager capturedTelephonyManager = telephonyManager;
    // On grant, the device model is stored in DEVICE_NAME. On denial, the call only logs and
    // DEVICE_NAME keeps its earlier value.
    adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable() { @Override public void run()
    {
      try
      {
        // Build.MODEL is read only when a telephony manager was obtained; otherwise DEVICE_NAME
        // keeps its value.
        if (capturedTelephonyManager != null)
          DEVICE_NAME = Build.MODEL;
      }
      catch (Exception e)
      {
        DEVICE_NAME = "Unknown device";
        if (adSystem.IsInDebugMode())
          Log.e("AdSystem: Device", "Error getting device name (" + e.getMessage() + ")");
      }
    }}, new Runnable() { @Override public void run()
    {
      if (adSystem.IsInDebugMode())
        Log.e("AdSystem: Device", "Error getting device name: android.permission.READ_PHONE_STATE permission required");
    }});

    // With no package info, APP_VERSION and APP_CODE keep their defaults.
    if (info != null)
    {
      try
      {
        APP_VERSION = info.versionName;
      }
      catch (Exception e)
      {
        APP_VERSION = "Unknown app version";
        if (adSystem.IsInDebugMode())
          Log.e("AdSystem: Device", "Error getting application version (" + e.getMessage() + ")");
      }
    }

    if (info != null)
    {
      try
      {
        APP_CODE = info.versionCode;
      }
      catch (Exception e)
      {
        APP_CODE = 0;
        if (adSystem.IsInDebugMode())
          Log.e("AdSystem: Device", "Error getting application code (" + e.getMessage() + ")");
      }
    }

    // With no locale, both locale fields stay as they were, which is empty by default.
    if (locale != null)
    {
      try
      {
        LOCALE_COUNTRY = locale.getCountry();
      }
      catch (Exception e)
      {
        LOCALE_COUNTRY = "";
        if (adSystem.IsInDebugMode())
          Log.e("AdSystem: Device", "Error getting country (" + e.getMessage() + ")");
      }
    }

    if (locale != null)
    {
      try
      {
        LOCALE_LANG = locale.getLanguage();
      }
      catch (Exception e)
      {
        LOCALE_LANG = "";
        if (adSystem.IsInDebugMode())
          Log.e("AdSystem: Device", "Error getting language (" + e.getMessage() + ")");
      }
    }

    // A build signed with test keys counts as rooted; otherwise the presence of the Superuser APK
    // decides. Any Throwable from the file check leaves ROOTED unchanged.
    String buildTags = android.os.Build.TAGS;
    if (buildTags != null && buildTags.contains("test-keys"))
    {
      ROOTED = true;
    }
    else
    {
      try
      {
        File file = new File("/system/app/Superuser.apk");
        ROOTED = file.exists();
      }
      catch (Throwable e1)
      {
      }
    }


    (new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // This runs off the calling thread. onAdvertisingIdReceived is called on this thread after the
        // attempt, whether it succeeded or not.
        try
        {
          // Loading the Play services advertising client by name needs no compile-time dependency
          // on it. If the library is absent, Class.forName throws and the catch sets
          // ADVERTISING_ID to null.
          Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
          Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
          Object advertisingIdInfoObject = getAdvertisingIdInfoMethod.invoke(null, activity);

          Class<?> advertisingIdClientInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
          Method getAdvertisingIdMethod = advertisingIdClientInfoClass.getMethod("getId");
          ADVERTISING_ID = (String)getAdvertisingIdMethod.invoke(advertisingIdInfoObject);
        }
        catch (Exception e)
        {
          ADVERTISING_ID = null;
          // The marketType argument is used here rather than MARKET. The failure is logged only
          // for the Google market, so a missing library is silent on other markets.
          if (marketType == EMarket.GOOGLE)
          {
            if (adSystem.IsInDebugMode())
              Log.e("AdSystem: Device", "Error getting advertising ID (" + e.getMessage() + ")");
          }
        }

        onAdvertisingIdReceived.run();
      }
    })).start();

    // This is set after the thread starts, so onAdvertisingIdReceived can run before MARKET holds the new
    // value.
    MARKET = marketType;
  }

  /**
   * Init does not assign these. GENERATED_DEVICE_ID is volatile, so a write on one thread is seen
   * by reads on others.
   */
  static public String DEVICE_ID = null;
  static public String IMEI = null;
  static volatile public String GENERATED_DEVICE_ID = "";
}
