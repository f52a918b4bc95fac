/*
 * Interstitial provider whose enabled, availability, show and preload checks all return false, so
 * only its name and priority carry real values.
 */
package com.valvifen.head.sound;

import android.app.Activity;

/**
 * AppBrain interstitial provider, which is always disabled.
 */
public final class AppBrainInterstitial extends InterstitialHelperBase
{
	@Override
	public final String getName()
	{
		return "appbrain";
	}

	@Override
	protected final boolean isEnabled()
	{
		return false;
	}

	@Override
	protected final boolean isAvailable(Activity activity)
	{
		return false;
	}

	@Override
	protected final boolean canShow(Activity activity)
	{
		return false;
	}

	@Override
	protected final int getPriority()
	{
		// Priority is taken from the shared AdPriorities constants instead of a literal.
		return AdPriorities.APPBRAIN;
	}

	@Override
	protected final boolean isPreloaded()
	{
		return false;
	}

	@Override
	protected final void onDestroy()
	{
	}
}
