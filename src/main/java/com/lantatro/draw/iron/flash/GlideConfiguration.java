/*
 * Glide module whose only setting asks Glide to prefer ARGB_8888 when decoding bitmaps, keeping
 * full colour and alpha at four bytes per pixel; it registers no extra components.
 */
package com.lantatro.draw.iron.flash;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public
	class
	GlideConfiguration
		implements com.bumptech.glide.module.GlideModule
{
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder)
	{
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide)
	{
	}

}
