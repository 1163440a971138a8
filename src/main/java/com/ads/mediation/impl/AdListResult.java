/*
 * Result object that providers pass to their load listener: a validity flag, a title, an ad-slot
 * id and an untyped data payload. The providers shown fill the payload with the loaded List of
 * AdInfo. Setters return this so calls can be chained.
 */
package com.ads.mediation.impl;

public class AdListResult {
    private boolean valid = true;
    private String title;
    private Object data;

    public boolean isValid() {
        return valid;
    }

    public AdListResult setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    public Object getData() {
        return data;
    }

    public AdListResult setData(Object data) {
        this.data = data;
        return this;
    }

    public AdListResult() {
    }

    /**
     * Sets valid explicitly, although the field already defaults to true.
     */
    public static AdListResult create() {
        AdListResult result = new AdListResult();
        result.setValid(true);
        return result;
    }

    public String getTitle() {
        return title;
    }

    public AdListResult setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 广告位id
     */
    private String adId;

    public String getAdId() {
        return adId;
    }

    public AdListResult setAdId(String adId) {
        this.adId = adId;
        return this;
    }
}
