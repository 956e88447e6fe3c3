package com.dortevo.smartyoutubetv2.tv.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.dortevo.smartyoutubetv2.common.utils.Ipv6AwareUrlLoader;

import java.io.InputStream;

/**
 * The app's Glide module: image urls load through Ipv6AwareUrlLoader (OkHttp while IPv6 is off).
 * Glide finds it through com.bumptech.glide.GeneratedAppGlideModuleImpl, which also makes
 * Glide.with() hand out this package's GlideRequests.
 */
@GlideModule
public final class ImageGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.replace(GlideUrl.class, InputStream.class, new Ipv6AwareUrlLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
