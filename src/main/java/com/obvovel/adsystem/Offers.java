/*
 * Only a namespace for the IOffers callback interface that listeners implement.
 */
package com.obvovel.adsystem;

public class Offers
{
	public interface IOffers
	{
		void OnOffersUpdate(int count, int max, int ttl, String ids);
		void OnOffersUpdateNext(int count, int max);
		void OnOffersExpired();
	}
}
