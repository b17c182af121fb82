/*
 * Relays video ad lifecycle events to native code through a stored handle and reduces each
 * AdUnitId to its category string. Release zeroes the handle, and every callback then returns
 * early. Only the initialization and impression callbacks forward the provider, as its asInt
 * value.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.Video.IVideo;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.Map;

public class Video implements IVideo {

	Video(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	void Release() {
		nativeHandle = 0;
	}

	@Override
	public void OnVideoProviderInitialized(EProviders provider) {
		if(nativeHandle == 0) return;
		// A null provider would throw NullPointerException on asInt.
		nativeOnVideoProviderInitialized(nativeHandle, provider.asInt());
	}

	@Override
	public void OnVideoLoad(EProviders provider, AdUnitId id) {
		if(nativeHandle == 0) return;
		// A null id is sent as an empty category, so native code sees "" rather than null; the
		// provider argument is not forwarded.
		nativeOnVideoLoad(nativeHandle, id != null ? id.GetCategory() : "");
	}

	@Override
	public void OnVideoLoadFailed(EProviders provider, AdUnitId id) {
		if(nativeHandle == 0) return;
		nativeOnVideoLoadFailed(nativeHandle, id != null ? id.GetCategory() : "");
	}

	@Override
	public void OnVideoOpen(EProviders provider, AdUnitId id) {
		if(nativeHandle == 0) return;
		nativeOnVideoOpen(nativeHandle, id != null ? id.GetCategory() : "");
	}

	@Override
	public void OnVideoOpenFailed(EProviders provider, AdUnitId id) {
		if(nativeHandle == 0) return;
		nativeOnVideoOpenFailed(nativeHandle, id != null ? id.GetCategory() : "");
	}

	@Override
	public void OnVideoClose(EProviders provider, AdUnitId id) {
		if(nativeHandle == 0) return;
		nativeOnVideoClose(nativeHandle, id != null ? id.GetCategory() : "");
	}

	@Override
	public void OnVideoReward(EProviders provider, String rewardId, int reward, AdUnitId adUnitId,
							  Map<String, String> custom) {
		if(nativeHandle == 0) return;
		// Forwards the reward id, amount and category; the custom map is not passed on.
		nativeOnVideoReward(nativeHandle, rewardId, reward, adUnitId != null ? adUnitId.GetCategory() : "");
	}

	@Override
	public void OnVideoImpressionSuccess(EProviders provider, AdUnitId id, Map<String, String> impression) {
		if(nativeHandle == 0) return;
		// The provider goes across as an int, and the impression map is passed as the native
		// rewardData argument.
		nativeOnVideoImpressionSuccess(nativeHandle, provider.asInt(), id != null ? id.GetCategory() : "", impression);
	}


	private native void nativeOnVideoProviderInitialized(long nativeHandle, int provider);
	private native void nativeOnVideoLoad(long nativeHandle, String category);
	private native void nativeOnVideoLoadFailed(long nativeHandle, String category);
	private native void nativeOnVideoOpen(long nativeHandle, String category);
	private native void nativeOnVideoOpenFailed(long nativeHandle, String category);
	private native void nativeOnVideoClose(long nativeHandle, String category);
	private native void nativeOnVideoReward(long nativeHandle, String rewardId, int reward, String category);
	private native void nativeOnVideoImpressionSuccess(long nativeHandle, int provider, String category,
													   Map<String, String> rewardData);

	/**
	 * Zero means released; only the constructor and Release set it.
	 */
	private long nativeHandle;
}
