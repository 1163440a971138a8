/*
 * Sets up the shared ImageLoader singleton once, with memory and disk caching on by default for
 * every display.
 */
package com.pelverix.task.conf;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelverix.base.BaseRoboAsyncTask;

/**
 * 初始化图片加载（Universal Image Loader）：内存与磁盘缓存
 */
public class InitImageLoaderTask extends BaseRoboAsyncTask<Object> {

    public InitImageLoaderTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The isInited check skips a second init when the task runs again.
        if (!imageLoader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // The application context keeps the singleton loader from holding the caller's
            // context. The disk cache is 50 * 1024 * 1024 = 52,428,800 bytes, and loading uses 3
            // threads.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext().getApplicationContext())
                    .threadPoolSize(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheSize(50 * 1024 * 1024)
                    .defaultDisplayImageOptions(options)
                    .build();
            imageLoader.init(config);
        }
        return null;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
