/*
 * Loading and showing are separate calls, so an inter-banner can be fetched well before the moment
 * it is shown.
 */
package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Interstitials;

//! A provider that loads and shows inter-banners for the Interstitials module.
public interface IInterstitialsService
{
	void InterstitialLoad();
	void InterstitialShow();
	void InterstitialAddListener(Interstitials.IInterstitials listener);
	void InterstitialRemoveListener(Interstitials.IInterstitials listener);
}
