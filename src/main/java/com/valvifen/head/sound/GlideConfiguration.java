/*
 * Configures Glide as a GlideModule: applyOptions asks it to decode images as ARGB_8888 with full
 * colour and alpha, and registerComponents registers nothing extra.
 */
package com.valvifen.head.sound;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	public void applyOptions( final Context context, final GlideBuilder builder ) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	public void registerComponents( final Context context, final Glide glide ) {
	}
}
