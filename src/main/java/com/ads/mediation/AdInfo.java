/*
 * A mutable data holder for one ad, used to render it: an id, title, description, image URL, an
 * int type, a size, a pass-through extra object and the raw views.
 */
package com.ads.mediation;

import android.view.View;

import java.util.List;

/**
 * 返回的数据单元对象，用于给控件渲染
 */
public class AdInfo {

    private String adId;  // 广告id
    private String title;  // 标题
    private String desc;  // 说明
    private String imageUrl;  // 图片
    private int type;  // 可以拓展用
    private AdSize size;  // 广告尺寸
    private Object extra;  // 透传其他数据
    /**
     * Being transient, the view list is left out of any serialization of this object.
     */
    private transient List<View> views;  // 原始view

    /**
     * Leaves every field null or zero.
     */
    public AdInfo() {
    }

    /**
     * adId has no setter, so within this class this constructor is the only way to give it a
     * value.
     */
    public AdInfo(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public AdSize getSize() {
        return size;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }
}
