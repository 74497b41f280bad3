package com.meltevex.nocopyrightsounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Requests PREFER_ARGB_8888 decoding for images built with this builder.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
