package com.mivorio.dev710560.app784255;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
            // Asks Glide to prefer ARGB_8888 decoding, 32 bits per pixel.
            builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
