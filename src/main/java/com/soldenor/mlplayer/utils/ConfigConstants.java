/*
 * Builds the image pipeline configuration, with a bitmap memory cache bounded in bytes, a bounded
 * disk cache, and downsampling turned on.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

/**
 * The image pipeline's settings: a bitmap memory cache of a quarter of the heap, at most 50 MB,
 * and a disk cache of 60 MB under the app's cache directory.
 */
public class ConfigConstants {
    private static final int MAX_DISK_CACHE_SIZE = 60 * 1024 * 1024;

    public static ImagePipelineConfig getImagePipelineConfig(Context context) {
        // A 128 MB heap gives 32 MB and a 512 MB heap gives the 50 MB cap; the cap also keeps the
        // value within int range for the cast.
        final int memory = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, 50 * 1024 * 1024);
        Supplier<MemoryCacheParams> memoryCache = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                // memory bounds both the cache and its eviction queue in bytes, while the entry
                // counts and the largest single entry are left at Integer.MAX_VALUE, so only total
                // bytes limit the cache.
                return new MemoryCacheParams(memory, Integer.MAX_VALUE, memory, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        };
        DiskCacheConfig diskCache = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.getApplicationContext().getCacheDir())
                .setBaseDirectoryName("image")
                .setMaxCacheSize(MAX_DISK_CACHE_SIZE)
                .build();
        return ImagePipelineConfig.newBuilder(context)
                .setBitmapMemoryCacheParamsSupplier(memoryCache)
                .setMainDiskCacheConfig(diskCache)
                .setDownsampleEnabled(true)
                .build();
    }
}
