/*
 * Bridges save-system callbacks, covering module readiness, player connection, errors, conflicts
 * and state changes, to native code through a stored handle. Release zeroes the handle, after
 * which every callback returns without reaching native code.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Saves.ESaveState;
import com.obvovel.adsystem.Saves.ISaves;

public class Saves implements ISaves {

	Saves(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	void Release(){
		nativeHandle = 0;
	}

	@Override
	public void OnSavesModuleReady() {
		// Each callback follows the same pattern: it returns at once on a zero handle and
		// otherwise makes one native call.
		if(nativeHandle == 0) return;
		nativeOnSavesModuleReady(nativeHandle);
	}

	@Override
	public void OnPlayerConnect(String playerId) {
		if(nativeHandle == 0) return;
		nativeOnPlayerConnect(nativeHandle, playerId);
	}

	@Override
	public void OnPlayerDisconnect() {
		if(nativeHandle == 0) return;
		nativeOnPlayerDisconnect(nativeHandle);
	}

	@Override
	public void OnPlayerConnectionError() {
		if(nativeHandle == 0) return;
		nativeOnPlayerConnectionError(nativeHandle);
	}

	@Override
	public void OnSavesConnectionError() {
		if(nativeHandle == 0) return;
		nativeOnSavesConnectionError(nativeHandle);
	}

	/**
	 * Conflict data, timestamp and device id are passed through unchanged for native code to
	 * resolve.
	 */
	@Override
	public void OnSavesConflict(int slot, byte[] data, int timestamp, String deviceId) {
		if(nativeHandle == 0) return;
		nativeOnSavesConflict(nativeHandle, slot, data, timestamp, deviceId);
	}

	@Override
	public void OnSavesStateChanged(ESaveState state) {
		if(nativeHandle == 0) return;
		// The enum is sent as its asInt value; a null state would throw NullPointerException
		// before the native call.
		nativeOnSavesStateChanged(nativeHandle, state.asInt());
	}

	private native void nativeOnSavesModuleReady(long nativeHandle);
	private native void nativeOnPlayerConnect(long nativeHandle, String playerId);
	private native void nativeOnPlayerDisconnect(long nativeHandle);
	private native void nativeOnPlayerConnectionError(long nativeHandle);
	private native void nativeOnSavesConnectionError(long nativeHandle);
	private native void nativeOnSavesConflict(long nativeHandle, int slot, byte[] data, int version, String timestamp);
	private native void nativeOnSavesStateChanged(long nativeHandle, int state);

	/**
	 * Zero means released; each callback tests it first.
	 */
	private long nativeHandle = 0;
}
