/*
 * Relays points notifications to native code and returns its boolean result.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Points.IPoints;

public class Points implements IPoints {

	Points(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	void Release() {
		nativeHandle = 0;
	}

	@Override
	public boolean OnPointsReceived(String id, int points, int rank) {
		// Short-circuits to false without a native call once the handle is zero.
		return nativeHandle != 0 && nativeOnPointsReceived(nativeHandle, id, points, rank);
	}

	native boolean nativeOnPointsReceived(long nativeHandle, String id, int points, int rank);

	private long nativeHandle = 0;

}
