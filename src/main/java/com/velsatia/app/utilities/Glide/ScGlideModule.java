/*
 * Configures Glide for the app: applyOptions gives it a disk cache in Glide's photo cache
 * directory and asks decoders for ARGB_8888 bitmaps, and registerComponents routes every GlideUrl
 * load through an OkHttp client with 15-second timeouts and at most 15 requests in flight. Glide
 * calls applyOptions while building its instance and registerComponents afterwards, so both take
 * effect before any image is fetched.
 */
package com.velsatia.app.utilities.Glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.velsatia.app.BaseApplication;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class ScGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // 1024 * 1024 * 25 = 26,214,400 bytes; once the cache passes this size, the LRU
                // wrapper evicts the least recently used entries.
                return DiskLruCacheWrapper.get(Glide.getPhotoCacheDir(BaseApplication.getInstance().getApplicationContext()), 1024 * 1024 * 25);
            }
        }).setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(15L, TimeUnit.SECONDS);
        client.readTimeout(15L, TimeUnit.SECONDS);
        Dispatcher dispatcher = new Dispatcher();
        // Requests beyond 15 in flight wait in the dispatcher's queue instead of opening more
        // connections.
        dispatcher.setMaxRequests(15);
        client.dispatcher(dispatcher);
        // Registering the GlideUrl to InputStream pair replaces Glide's default URL loader, so
        // image downloads use this client's timeouts and request cap.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client.build()));
    }
}
