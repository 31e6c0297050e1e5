/*
 * Picks the store the app is built for through the single constant s_market. Both methods branch
 * on that constant alone: one builds that store's product page link for a package name, the other
 * says whether a licence check applies.
 */
package com.obnovia.likekids.grammar;

final public class Defines
{
	public static final Market s_market = Market.ANDROID;

	public static String getMarketLink(final String packageName)
	{
		if (Market.ANDROID.equals(s_market))
		{
			return "http://market.android.com/details?id=" + packageName;
		}
		else if (Market.AMAZON.equals(s_market))
		{
			return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
		}
		else if (Market.SAMSUNG.equals(s_market))
		{
			return "http://market.android.com/details?id=" + packageName;
		}
		return null;
	}

	public static boolean needLicenceCheck()
	{
		return Market.ANDROID.equals(s_market) || Market.SAMSUNG.equals(s_market);
	}

	public static enum Market
	{
		ANDROID,
		AMAZON,
		SAMSUNG;
		
		@Override
		public String toString()
		{
			// The lower-case name, such as "android", is the store identifier that Main passes to
			// PromoManager.init.
			return name().toLowerCase();
		}
	}
}
