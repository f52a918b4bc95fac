package com.valvifen.head.sound;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a weakly referenced view.
 */
final class ViewAnimationStarter implements Runnable
{
	/**
	 * Held weakly so a queued starter does not keep a destroyed view alive until it runs.
	 */
	private final WeakReference<View>	viewRef;
	private final Animation				animation;

	public ViewAnimationStarter(final View view, final Animation anim)
	{
		viewRef = new WeakReference<View>(view);
		animation = anim;
	}

	@Override
	public final void run()
	{
		// Read once; the view may be collected between calls to get().
		final View view = viewRef.get();

		// Bail out if the View has disappeared in the meantime or there is no animation.
		if (view == null || animation == null)
		{
			return;
		}
		// Don't start any animation, if view is gone.
		if (view.getVisibility() == View.GONE)
		{
			return;
		}
		view.startAnimation(animation);
	}
}
