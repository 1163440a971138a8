/*
 * Passes image URLs through AdParams.resolveUrl to the Universal Image Loader singleton. When the
 * view is null, the URL is blank or the loader is not initialized, loadImage does nothing, while
 * displayImage reports a failure to its listener so a caller waiting on the callback still hears
 * back.
 */
package com.pelverix.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelverix.model.User;

import ad.AdParams;
import common.StringUtil;

/**
 * 用 Universal Image Loader 把网络图片显示到 ImageView（未初始化或地址为空时不显示）
 */
public class ImageLoaderUtil {

    public static void loadImage(String url, ImageView imageView) {
        loadImage(url, null, imageView);
    }

    /**
     * @param tag 图片所属的对象（书、横幅），记在视图上
     */
    public static void loadImage(String url, Object tag, ImageView imageView) {
        if (imageView == null || StringUtil.isEmpty(url)) {
            return;
        }
        if (tag != null) {
            // Keyed by the view's own id, so readers must call getTag(imageView.getId()). The tag
            // is set even when the loader turns out to be uninitialized.
            imageView.setTag(imageView.getId(), tag);
        }
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) {
            loader.displayImage(AdParams.resolveUrl(url), imageView);
        }
    }

    /**
     * 用户头像
     */
    public static void displayUserIcon(String url, User user, ImageView imageView) {
        // The user object is stored as the view's tag.
        loadImage(url, user, imageView);
    }

    /**
     * 显示图片，加载的结果交给 listener（未初始化或地址为空时回调 onLoadingFailed）
     */
    public static void displayImage(String url, ImageView imageView,
                                    com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        ImageLoader loader = ImageLoader.getInstance();
        if (imageView == null || StringUtil.isEmpty(url) || !loader.isInited()) {
            if (listener != null) {
                // There is no failure reason to pass, so it is null.
                listener.onLoadingFailed(url, imageView, null);
            }
            return;
        }
        loader.displayImage(AdParams.resolveUrl(url), imageView, listener);
    }
}
