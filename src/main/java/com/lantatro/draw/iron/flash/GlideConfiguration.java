package com.lantatro.draw.iron.flash;

import com.bumptech.glide.f_2;

public
	class
	GlideConfiguration
		implements com.bumptech.glide.d.a
{
	/**
	 * Decoding prefers ARGB_8888, four bytes per pixel, over lower-memory formats.
	 */
	@Override
	public final void a(final f_2 builder)
	{
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
