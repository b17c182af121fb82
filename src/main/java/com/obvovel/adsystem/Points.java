/*
 * Only a namespace for IPoints, whose listeners answer each points award with a boolean.
 */
package com.obvovel.adsystem;

public class Points
{
	public interface IPoints
	{
		boolean OnPointsReceived(String id, int points, int rank);
	}
}
