/*
 * Holds only a static helper that renders text as a QR bitmap with ZXing. It encodes with UTF-8
 * and margin 1, paints set modules in the dark colour and the rest opaque white, and can draw a
 * logo in the centre.
 */
package com.lg.qrcode.sample;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码
 */
public class CaptureActivity {

    /**
     * 生成二维码
     *
     * @param size      边长（像素），不大于0时用 300
     * @param logo      放在中间的图，可为 null
     * @param darkColor 码点的颜色，0 时为黑色
     */
    public static Bitmap createQRCode(String text, int size, Bitmap logo, int darkColor) throws WriterException {
        // A size of 0 or less falls back to a 300x300 request.
        int side = size > 0 ? size : 300;
        // A darkColor of 0 (transparent) cannot be chosen; it maps to opaque black.
        int dark = darkColor != 0 ? darkColor : 0xFF000000;
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        // A null text is encoded as an empty string.
        BitMatrix matrix = new QRCodeWriter().encode(text == null ? "" : text, BarcodeFormat.QR_CODE, side, side, hints);
        // Width and height are read back from the matrix instead of being assumed equal to side.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major layout: with w=300, module (x=5, y=2) lands at index 605.
                pixels[y * w + x] = matrix.get(x, y) ? dark : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        if (logo != null) {
            // For a 300x300 code the logo is scaled to 60x60 and drawn at (120, 120).
            int lw = w / 5;
            int lh = h / 5;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(Bitmap.createScaledBitmap(logo, lw, lh, true), (w - lw) / 2f, (h - lh) / 2f, null);
        }
        return bitmap;
    }
}
