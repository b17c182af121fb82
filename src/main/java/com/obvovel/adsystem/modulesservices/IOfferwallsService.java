/*
 * Offers a Refresh call, a show call that answers with a boolean, and adding and removing
 * Offerwalls.IOfferwalls listeners.
 */
package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Offerwalls;

//! A provider that shows an offerwall for the Offerwalls module.
public interface IOfferwallsService
{
	void Refresh();
	boolean OfferwallsShow();
	void OfferwallsAddListener(Offerwalls.IOfferwalls listener);
	void OfferwallsRemoveListener(Offerwalls.IOfferwalls listener);
}
