/*
 * Forwards communicator callbacks to native code through a handle given at construction. Release
 * zeroes the handle, after which each callback returns without calling native code.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Communicator.ICommunicator;

public class Communicator implements ICommunicator {

	Communicator(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	void Release() {
		nativeHandle = 0;
	}

	@Override
	public void OnCommunicatorResponseReceived() {
		if(nativeHandle == 0) return;

		nativeOnCommunicatorResponseReceived(nativeHandle);
	}

	@Override
	public void OnCommunicatorResponseReceiveFailed() {
		if(nativeHandle == 0) return;

		nativeOnCommunicatorResponseReceiveFailed(nativeHandle);
	}

	@Override
	public void OnCommunicatorDeviceIdLoaded() {
		if(nativeHandle == 0) return;

		nativeOnCommunicatorDeviceIdLoaded(nativeHandle);
	}

	private native void nativeOnCommunicatorResponseReceived(long nativeHandle);
	private native void nativeOnCommunicatorResponseReceiveFailed(long nativeHandle);
	private native void nativeOnCommunicatorDeviceIdLoaded(long nativeHandle);


	/**
	 * Zero means released; every callback checks it before crossing into native code.
	 */
	private long nativeHandle;
}
