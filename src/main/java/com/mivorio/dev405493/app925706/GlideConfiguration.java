/*
 * A Glide module that makes Glide prefer ARGB_8888 when decoding images, which uses four bytes per
 * pixel and keeps alpha, and registers no components of its own.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide's own components serve the app.
    }
}
