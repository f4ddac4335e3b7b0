/*
 * Supplies Glide options through the GlideModule hook, changing only the decode format and
 * registering no extra components.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder gbuilder) {
        // ARGB_8888 keeps full color and alpha at four bytes per pixel.
        gbuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
