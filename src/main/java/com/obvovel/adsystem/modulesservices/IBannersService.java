/*
 * The provider shows, hides and refreshes banners and reports whether any is available. It also
 * exposes the view to place on screen and manages the listeners told of banner events.
 */
package com.obvovel.adsystem.modulesservices;

import android.view.View;

import com.obvovel.adsystem.Banners;

//! A provider that shows banners for the Banners module.
public interface IBannersService
{
	void BannersShow();
	void BannersHide();
	void BannersRefresh();
	boolean BannersAvailable();
	View BannersGetView();
	void BannersAddListener(Banners.IBanners listener);
	void BannersRemoveListener(Banners.IBanners listener);
}
