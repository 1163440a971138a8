/*
 * Measures and decodes image files with BitmapFactory. measureUmd reads only the header and
 * shrinks the size to the screen width while keeping the aspect ratio. loadImage picks a
 * power-of-two sample size before decoding. measureEpub gives the same result as measureUmd.
 */
package com.pelverix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelverix.base.SupperApplication;

/**
 * 书中图片块的尺寸与位图：图片按屏宽缩放
 */
public class UmdTextUtil {

	/**
	 * @param path 图片文件
	 * @return 图片缩放到屏宽后的宽和高（像素），读不出时为 0
	 */
	public static float[] measureUmd(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without loading pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return new float[]{0, 0};
		}
		float width = options.outWidth;
		float height = options.outHeight;
		int screenWidth = SupperApplication.getScreenWidth();
		// Images are only shrunk, never enlarged. For example, 1440×900 on a 1080 screen becomes
		// 1080×675. With no known screen width, the raw size is kept.
		if (screenWidth > 0 && width > screenWidth) {
			height = height * screenWidth / width;
			width = screenWidth;
		}
		return new float[]{width, height};
	}

	/**
	 * An instance method, unlike measureUmd.
	 */
	public float[] measureEpub(String path) {
		return measureUmd(path);
	}

	/**
	 * @return 缩小到不超过给定宽高的位图，读不出时为 null
	 */
	public Bitmap loadImage(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// For example, 4000×3000 with limits 1000×1000 stops at sample 4, giving about 1000×750.
		// The loop stops once another halving would bring both sides under the limits, so a side
		// can end up at just under twice its limit. Both limits must be positive for the loop to
		// end.
		while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		// The second decode reads the pixels at the chosen sample size.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
