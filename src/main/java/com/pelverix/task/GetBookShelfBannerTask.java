/*
 * Loads shelf banner data from /shelf/banner. It keeps the coupon text, per-book discount labels
 * and a banner count in static fields, which any screen can read through the static getters after
 * a run. The task result is the banner list. Missing sections leave their parts empty, and each
 * completed run replaces all three stored values.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.CarouselItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.GsonUtil;
import services.ServerApi;

/**
 * 书架横幅（服务器 /shelf/banner）：横幅列表（结果，List&lt;CarouselItem&gt;）、优惠文字、各书的优惠标签
 */
public class GetBookShelfBannerTask extends BaseRoboAsyncTask<Object> {

    /**
     * Volatile so readers on other threads see the value written by the background run without
     * locking.
     */
    private static volatile int bannerCount = 0;

    private static volatile String couponText = null;

    /**
     * Guarded by its own monitor, and run swaps the contents under that lock, so getDiscount never
     * sees a half-filled map.
     */
    private static final Map<String, String> discounts = new HashMap<String, String>();

    public GetBookShelfBannerTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        JsonElement data = ServerApi.post("/shelf/banner", new HashMap<String, Object>());
        // Results are built in locals and published only after parsing; if parsing throws, the
        // static fields keep the previous run's values.
        List<CarouselItem> banners = new ArrayList<CarouselItem>();
        String coupon = null;
        Map<String, String> tags = new HashMap<String, String>();
        if (data != null && data.isJsonObject()) {
            JsonObject o = data.getAsJsonObject();
            if (o.has("banners")) {
                List<CarouselItem> list = GsonUtil.getGson().fromJson(o.get("banners"), new TypeToken<List<CarouselItem>>() {
                }.getType());
                if (list != null) {
                    banners.addAll(list);
                }
            }
            if (o.has("coupon") && !o.get("coupon").isJsonNull()) {
                coupon = o.get("coupon").getAsString();
            }
            if (o.has("discounts")) {
                Map<String, String> m = GsonUtil.getGson().fromJson(o.get("discounts"), new TypeToken<Map<String, String>>() {
                }.getType());
                if (m != null) {
                    tags.putAll(m);
                }
            }
        }
        synchronized (discounts) {
            discounts.clear();
            discounts.putAll(tags);
        }
        couponText = coupon;
        // A present, non-empty coupon counts as one extra slot. Three banners plus a coupon give
        // 4; three banners with an empty coupon give 3.
        bannerCount = banners.size() + (coupon != null && coupon.length() > 0 ? 1 : 0);
        return banners;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * @return 横幅个数（有优惠文字时加一）
     */
    public static int getBannerCount() {
        return bannerCount;
    }

    /**
     * @return 优惠文字，没有时为null
     */
    public static String getCouponText() {
        return couponText;
    }

    /**
     * @return 这本书的优惠标签，没有时为null
     */
    public static String getDiscount(String bookId) {
        synchronized (discounts) {
            return discounts.get(bookId);
        }
    }

    /**
     * @return 这本书有优惠（限免或折扣）
     */
    public static boolean hasCoupon(String bookId) {
        // Any discount label counts; its text is not inspected.
        return getDiscount(bookId) != null;
    }

    /**
     * @return 这本书的优惠类型（如“限免”），没有时为null
     */
    public static String getCouponType(String bookId) {
        // Returns the same label as getDiscount.
        return getDiscount(bookId);
    }
}
