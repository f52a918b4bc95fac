package com.valvifen.head.sound;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	public void a( final GlideBuilder builder ) {
		// Prefers 32-bit ARGB_8888 decoding, four bytes per pixel, over lower-depth formats.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
