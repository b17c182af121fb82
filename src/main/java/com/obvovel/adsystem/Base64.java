/*
 * encode gives one line with no line breaks. decode turns the platform's unchecked
 * IllegalArgumentException into a checked exception that callers must handle.
 */
package com.obvovel.adsystem;

/**
 * Base64 for the backend's fields, handed on to the platform's android.util.Base64.
 */
public class Base64
{
	public static String encode(byte[] data)
	{
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws Base64DecoderException
	{
		try
		{
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
