/*
 * Collects static helpers used across the ad system: hex encoding, running work on the Android UI
 * thread with or without waiting, rounding bitmap corners, a network check, lenient org.json
 * helpers that turn exceptions into null or false results, reading a properties file packed in the
 * app's APK, and parsing a store price string. JSONExtendParams passes each provider through
 * JSONExtendProviderParams to build a "providers" object inside the parameters. ForEach walks weak
 * references with an Action and prunes entries whose object was collected or whose action returns
 * true. PriceParser.Parse checks the country locale, takes its currency code, and hands number
 * extraction to ExtractNumericalPrice, which guesses the decimal and grouping separators.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

public class Utils
{
	/**
	 *  Converting byte array to hex string
	 */
	public static String AsHex(byte[] bytes)
	{
      // Each byte is masked to 0..255 and written as two lowercase hex digits, zero-padded below
      // 16; for example byte -1 gives ff and byte 10 gives 0a, so the result is twice the array
      // length.
      StringBuilder sb = new StringBuilder(bytes.length * 2);
      for (byte value : bytes)
	  {
        long v = value&0xFF;
        if (v < 16)
          sb.append("0");
        sb.append(Long.toString(v, 16));
      }
      return sb.toString();
	}

	static public void RunOnUiThreadSync(final Activity activity, final Runnable runnable)
	{
		// On the main thread the runnable runs inline, since posting it and then waiting here
		// would block the very thread that must run it.
		if(Looper.getMainLooper().getThread() == Thread.currentThread())
			runnable.run();
		else
		{
			final AtomicBoolean isFinished = new AtomicBoolean(false);
			// The wrapper sets the flag before notifying, and synchronized(this) inside it locks
			// the wrapper itself, which is the same monitor the caller waits on.
			final Runnable taskRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					runnable.run();
					isFinished.set(true);
					synchronized (this)
					{
						this.notify();
					}
				}
			};

			// The caller holds the wrapper's monitor while posting, so the UI thread cannot notify
			// until wait releases it and no notification is lost; looping on the flag also absorbs
			// spurious wakeups.
			synchronized (taskRunnable)
			{
				activity.runOnUiThread(taskRunnable);

				try
				{
					while (!isFinished.get())
					{
						taskRunnable.wait();
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					// The runnable may still be running; the flag is kept for the caller to see.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	static public void RunOnUiThreadAsync(final Activity activity, final Runnable runnable)
	{
		// Off the main thread the runnable is posted and the caller does not wait for it to
		// finish.
		if(Looper.getMainLooper().getThread() == Thread.currentThread())
			runnable.run();
		else
			activity.runOnUiThread(runnable);
	}

	static public Bitmap GetRoundedCornerBitmap(Bitmap bitmap, int width, int height)
	{
		// The source is scaled to the target size first, so the fixed corner radius of 12 pixels
		// applies to the output size whatever the source dimensions.
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final float roundPx = 12;

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps bitmap pixels only where the rounded rectangle was painted, so the corners
		// stay transparent and the grey paint colour itself never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	static public boolean IsInternetAvailable(Activity activity)
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Any active network counts, whether or not it is connected; only a null result means none
		// is active.
		return activeNetwork != null;
	}

	static public int OptIntFormJson(JSONObject jObj, String key, int defValue)
	{
		try
		{
			// getInt also coerces numeric strings and doubles; the fallback runs for a missing key
			// or a value getInt cannot coerce.
			return jObj.getInt(key);
		}
		catch (JSONException e)
		{
			String s = jObj.optString(key, null);
			// A missing key yields defValue, while a present value that Integer.valueOf cannot
			// parse throws NumberFormatException to the caller.
			return s != null ? Integer.valueOf(s) : defValue;
		}
	}

	static public long OptLongFormJson(JSONObject jObj, String key, long defValue)
	{
		try
		{
			return jObj.getLong(key);
		}
		catch (JSONException e)
		{
			String s = jObj.optString(key, null);
			// Same fallback as the int version: a missing key gives defValue and a non-numeric
			// value throws NumberFormatException.
			return s != null ? Long.valueOf(s) : defValue;
		}
	}

	static public JSONObject JSONParse(String json)
	{
		try
		{
			// Malformed input returns null instead of throwing, so callers must check the result.
			return new JSONObject(json);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	static public JSONObject JSONParse(Bundle params)
	{
		JSONObject json = new JSONObject();
		for (String key : params.keySet())
		{
			try
			{
				Object value = params.get(key);

				// Values are mapped by kind: null becomes JSONObject.NULL, collections and arrays
				// become JSONArray, maps become nested objects, and anything else is stored as is.
				if (value == null)
					json.put(key, JSONObject.NULL);
				else if (value instanceof Collection<?>)
					json.put(key, new JSONArray((Collection<?>) value));
				else if (value.getClass().isArray())
					json.put(key, new JSONArray(value));
				else if (value instanceof Map<?, ?>)
					json.put(key, new JSONObject((Map<?, ?>) value));
				else
					json.put(key, value);
			}
			catch (JSONException e)
			{
				// A single failing key discards the whole result rather than returning a partly
				// filled object.
				return null;
			}
		}
		return json;
	}

	static public JSONArray JSONParseArray(String json)
	{
		try
		{
			return new JSONArray(json);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	static public boolean JSONPut(JSONObject json, String key, Object value)
	{
		try
		{
			json.put(key, value);
			return true;
		}
		catch (JSONException e)
		{
			// A rejected value, such as a non-finite double, gives false instead of an exception.
			return false;
		}
	}

	static public JSONObject JSONEmptyIfNull(JSONObject json)
	{
		return json != null ? json : new JSONObject();
	}

	static public <Type> boolean JSONExtendParams(JSONObject parameters, Type[] providers)
	{
		// An existing providers object is updated in place; if it is absent or not an object, a
		// fresh one is used and stored back at the end.
		JSONObject jsonProviders = parameters.optJSONObject("providers");

		if (jsonProviders == null)
			jsonProviders = new JSONObject();

		// Each element is cast to Provider, so an array of another type throws ClassCastException;
		// the first failing provider stops the loop, with earlier providers' entries already
		// written.
		for (Type provider : providers)
			if (!JSONExtendProviderParams(jsonProviders, (Provider) provider))
				return false;

		return Utils.JSONPut(parameters, "providers", jsonProviders);
	}

	static public boolean JSONExtendProviderParams(JSONObject jsonProviders, Provider provider)
	{
		try
		{
			// The provider receives its current entry, null when absent, and whatever
			// GetParameters returns replaces that entry under the same name.
			JSONObject singleProvider = jsonProviders.optJSONObject(provider.GetName());
			JSONObject extension = provider.GetParameters(singleProvider);
			jsonProviders.put(provider.GetName(), extension);
		}
		catch (JSONException e)
		{
			return false;
		}

		return true;
	}

	static public String[] GetJSONNames(JSONObject json)
	{
		// names() is null for an empty object, hence the empty array.
		final JSONArray names = json.names();

		if (names == null)
			return new String[0];

		final int count = names.length();
		String[] result = new String[count];
		for (int i = 0; i < count; ++i)
			result[i] = names.opt(i).toString();
		return result;
	}

	static public JSONObject JSONCopy(JSONObject json)
	{
		try
		{
			// Copies only top-level mappings; nested objects and arrays are shared with the
			// source, so changing them affects both.
			return new JSONObject(json, GetJSONNames(json));
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * Extends JSON object from source to target
	 *
	 * @param source
	 *            new values
	 * @param target
	 *            old values
	 * @param inplace
	 *            if true:  target will be modified and returned.
	 *                          target: { k1: v1 } + source: { k2: v2 } = target: { k1: v1, k2: v2 }
	 *                          if false: just returns extended copy, target not modifies.
	 * @return target copy, extended with values from source
	 */
	static public JSONObject JSONExtend(JSONObject source, JSONObject target, boolean inplace)
	{
		// With inplace false the caller's target stays untouched; if the copy fails it is null and
		// the assertion throws AssertionError.
		if(!inplace)
			target = JSONCopy(target);
		Assert.assertNotNull(target);
		for (Iterator<String> it = source.keys(); it.hasNext();)
		{
			final String key = it.next();
			// Existing target keys win: target {a:1} with source {a:2, b:3} becomes {a:1, b:3};
			// JSONPut's result is ignored.
			if (!target.has(key))
				JSONPut(target, key, source.opt(key));
		}

		return target;
	}

	static public JSONObject JSONExtend(JSONObject source, JSONObject target)
	{
		return JSONExtend(source, target, false);
	}

	static public String InputStreamToString(InputStream inputStream) throws IOException
	{
		// Decodes as UTF-8 in 512-char chunks until end of stream; the stream is not closed here,
		// so the caller keeps ownership.
		InputStreamReader in = new InputStreamReader(inputStream, "UTF8");
		StringWriter out = new StringWriter();

		final int BUFFER_SIZE = 512;
		char[] buffer = new char[BUFFER_SIZE];

		int charCount = 0;
		while ((charCount = in.read(buffer)) != -1)
			out.write(buffer, 0, charCount);

		return out.toString();
	}

	public interface Action<T>
	{
		boolean perform(T object);
	}

	public static abstract class SimpleAction<T> implements Action<T>
	{
		/**
		 * Always returns false, so ForEach prunes an entry under a SimpleAction only when its
		 * object has been collected.
		 */
		public final boolean perform(T object)
		{
			simplePerform(object);
			return false;
		}

		abstract protected void simplePerform(T object);
	}

	public static class PriceParser
	{
		public static class Price
		{
			/**
			 * A price is an amount plus a currency code; a null currency is stored as the empty
			 * string.
			 */
			public Price()
			{
				value = 0;
				currency = "";
			}

			public Price(double value, String currency)
			{
				this.value = value;
				this.currency = currency == null ? "" : currency;
			}

			public double GetValue()
			{
				return value;
			}

			public String GetCurrency()
			{
				return currency;
			}

			private double value;
			private String currency;
		}
		
		public static Price Parse(String priceStr, String country) throws InvalidParameterException
		{
			// Locale lookup needs a country, so empty input is rejected before building one.
			if((country == null) || country.isEmpty())
				throw new InvalidParameterException("Received empty or null store country code");

			Locale locale = new Locale("en", country);
			
			if (!ValidateLocale(locale))
				throw new InvalidParameterException("Received incorrect store country code: " + country);
			
			// The currency comes from the country alone; any symbol inside priceStr plays no part
			// in it.
			NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
			String currencyCode = "";

			// A locale without a currency leaves the code empty.
			if (nf.getCurrency() != null)
				currencyCode = nf.getCurrency().getCurrencyCode();

			double value = ExtractNumericalPrice(priceStr);

			return new Price(value, currencyCode);
		}

		/**
		 * Extracts the value of price as double from a valid price string
		 * @param priceStr - valid price string
		 * @return double value for given price string
		 * @throws InvalidParameterException if given string is a null or not valid for proceeding.
		 */
		public static double ExtractNumericalPrice(String priceStr) throws InvalidParameterException
		{
			if(priceStr == null)
				throw new InvalidParameterException("Received null instead of a price string.");

			// The first run of digits joined by single dots, commas or whitespace is taken, so
			// surrounding text such as a currency symbol is skipped; for example $1,234.56 yields
			// 1,234.56.
			Matcher m = pricePattern.matcher(priceStr);
			if(!m.find())
				throw new InvalidParameterException("Received incorrect price string: " + priceStr);

			String numberStr = m.group();

			// Only plain spaces are stripped, treating them as grouping: 1 234,56 becomes 1234,56.
			if(numberStr.contains(" "))
				numberStr = numberStr.replace(" ", "");

			String floatDivider = "";
			String groupDivider = "";

			int dotCount = CountMatchesInString(numberStr, DOT);
			int commaCount = CountMatchesInString(numberStr, COMMA);

			// With no separator the digits parse as a whole number.
			if(dotCount == 0 && commaCount == 0)
			{
				// do nothing
			}
			else if(dotCount == 0 || commaCount == 0)
			{
				String onlyDivider = dotCount == 0 ? COMMA : DOT;

				int index = numberStr.lastIndexOf(onlyDivider);
				// A single occurrence is ambiguous and is resolved from the digits around it by
				// the branches below, e.g. 0,5 and 12,99 are decimal while 1,234 is grouping.
				if((dotCount <= 1) && (commaCount <= 1))
				{
					String left = numberStr.substring(0, index);
					String right = numberStr.substring(index+1, numberStr.length());

					if(left.equals("0")) // it is definitely a float divider
					{
						floatDivider = onlyDivider;
						groupDivider = GetAnotherSeparator(floatDivider);
					}
					else if(right.length() <= 2) // up to two digits after it - float divider
					{
						floatDivider = onlyDivider;
						groupDivider = GetAnotherSeparator(floatDivider);
					}
					else if(right.length() == 3) // if right part is 3 symbols - group divider
					{
						groupDivider = onlyDivider;
						floatDivider = GetAnotherSeparator(groupDivider);
					}
					else // in any other case we will treat this symbol as float divider
					{
						floatDivider = onlyDivider;
						groupDivider = GetAnotherSeparator(floatDivider);
					}
				}
				else
				{
					// The same separator repeated, as in 1.234.567, is taken as grouping.
					groupDivider = onlyDivider;
					floatDivider = GetAnotherSeparator(groupDivider);
				}

			}
			else if (dotCount == commaCount)
			{
				// With equal counts the last separator is the decimal one: 1.234,56 gives a
				// decimal comma and 1,234.56 a decimal dot.
				int dotIndex = numberStr.lastIndexOf(DOT);
				int commaIndex = numberStr.lastIndexOf(COMMA);

				if(dotIndex > commaIndex)
					floatDivider = DOT;
				else
					floatDivider = COMMA;

				groupDivider = GetAnotherSeparator(floatDivider);
			}
			else
			{
				// The more frequent separator is grouping: 1,234,567.89 has two commas so the dot
				// is decimal, while 1.234.567,89 makes the comma decimal.
				if(commaCount > dotCount)
					floatDivider = DOT;
				else
					floatDivider = COMMA;

				groupDivider = GetAnotherSeparator(floatDivider);
			}

			// Grouping is removed first, then a decimal comma becomes a dot, because parseDouble
			// accepts only a dot.
			numberStr = numberStr.replace(groupDivider, "");

			if(floatDivider.equals(COMMA))
				numberStr = numberStr.replace(floatDivider, DOT);

			try
			{
				return Double.parseDouble(numberStr);
			}
			catch(NumberFormatException nfe)
			{
				// NumberFormatException is rewrapped so callers see one exception type for bad
				// input.
				throw new InvalidParameterException("Couldn't parse given price string: " + priceStr);
			}
		}

		// WARNING: will return incorrect number if used to count > 1 symbols
		private static int CountMatchesInString(String str, String pattern)
		{
			// Counts by length difference: removing dots from 1.234.5 drops two characters, giving
			// 2.
			return str.length() - str.replace(pattern, "").length();
		}

		private static String GetAnotherSeparator(String knownSeparator) throws InvalidParameterException
		{
			String result = null;

			if(knownSeparator.equals(DOT))
				result = COMMA;
			else if(knownSeparator.equals(COMMA))
				result = DOT;
			else
				throw new InvalidParameterException("Received unknown separator while parsing price string. Separator: " + knownSeparator);

			return result;
		}

		private static boolean ValidateLocale(Locale locale)
		{
			boolean result = false;

			try
			{
				// Both lookups throw MissingResourceException for codes with no three-letter form,
				// which leaves result false.
				String threeLetterCode = locale.getISO3Language();
				String threeLetterCountryCode = locale.getISO3Country();

				result = (threeLetterCode != null) &&
						(!threeLetterCode.isEmpty()) &&
						(threeLetterCountryCode != null) &&
						(!threeLetterCountryCode.isEmpty());
			}
			catch (MissingResourceException e)
			{
				// do nothing
			}

			return result;
		}

		private static final String COMMA = ",";
		private static final String DOT = ".";
		/**
		 * Digits optionally followed by groups of one separator and more digits; a trailing
		 * separator or two separators in a row end the match.
		 */
		private static Pattern pricePattern = Pattern.compile("(\\d+(?:[\\.,\\s]\\d+)*)");

	}

	/**
	 * Removes from objects every reference whose referent was collected or whose action returned
	 * true, and returns those removed references; objects must support Iterator.remove.
	 */
	public static <T> Set<WeakReference<T>> ForEach(Collection<WeakReference<T>> objects, Action<T> action)
	{
		Set<WeakReference<T>> failed = new HashSet<WeakReference<T>>();
		Iterator<WeakReference<T>> iterator = objects.iterator();
		while (iterator.hasNext())
		{
			WeakReference<T> ref = iterator.next();
			T object = ref.get();
			if(object == null || action.perform(object))
			{
				iterator.remove();
				failed.add(ref);
			}
		}
		return failed;
	}

	public static Properties ReadPropertiesFile(String fileName)
	{
		Properties result = new Properties();
		try
		{
			// The file is read straight from the installed APK archive located through the
			// activity's sourceDir, so fileName is a path inside the package.
			final Activity activity = AdSystem.GetInstance().GetActivity();
			final String apkPath = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).sourceDir;
			final ZipFile zipFile = new ZipFile(apkPath);
			try
			{
				final ZipEntry entry = zipFile.getEntry(fileName);
				// A missing entry, or any exception, yields an empty or partly loaded Properties
				// rather than an error.
				if(entry != null)
					result.load(zipFile.getInputStream(entry));
			}
			finally
			{
				zipFile.close();
			}
		}
		catch(Exception e)
		{
			// do nothing
		}
		return result;
	}
}
