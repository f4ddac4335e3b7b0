package com.mivorio.dev403604.app370661;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 gbuilder) {
        // Prefer 32-bit ARGB decoding (4 bytes per pixel), which keeps alpha and full colour
        // depth.
        gbuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
