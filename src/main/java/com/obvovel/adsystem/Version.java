/*
 * Joins major, minor and patch with dots and appends the prerelease tag after a hyphen, giving
 * 4.4.0-alpha.39.
 */
package com.obvovel.adsystem;

public class Version
{
	private static final String VERSION_MAJOR = "4";
	private static final String VERSION_MINOR = "4";
	private static final String VERSION_PATCH = "0";
	private static final String VERSION_PRERELEASE = "alpha.39";
	
	public static String GetVersion()
	{
		return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH + "-" + VERSION_PRERELEASE;
	}
}
