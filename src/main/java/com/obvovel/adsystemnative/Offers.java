/*
 * Relays offer-list updates and expiry to native code through a handle. Release, which unlike the
 * sibling bridges here is public, zeroes the handle so later callbacks are dropped.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Offers.IOffers;

public class Offers implements IOffers {

	Offers(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	public void Release(){
		nativeHandle = 0;
	}

	@Override
	public void OnOffersUpdate(int count, int max, int ttl, String ids) {
		if(nativeHandle == 0) return;
		// Count, max, ttl and the ids string go through unchanged.
		nativeOnOffersUpdate(nativeHandle, count, max, ttl, ids);
	}

	@Override
	public void OnOffersUpdateNext(int count, int max) {
		if(nativeHandle == 0) return;
		nativeOnOffersUpdateNext(nativeHandle, count, max);
	}

	@Override
	public void OnOffersExpired() {
		if(nativeHandle == 0) return;
		nativeOnOffersExpired(nativeHandle);
	}

	native void nativeOnOffersUpdate(long nativeHandle, int count, int max, int ttl, String ids);
	native void nativeOnOffersUpdateNext(long nativeHandle, int count, int max);
	native void nativeOnOffersExpired(long nativeHandle);

	private long nativeHandle = 0L;
}
