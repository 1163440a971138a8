// Stand-in for the GDT ad SDK's NativeADDataRef: the data of one native ad, which the app shows in
// its own views and reports clicks on. The stand-in's ads are plain (no app to download) and have
// no landing page, so a reported click opens nothing.
package com.qq.e.ads.nativ;

import android.view.View;

public class NativeADDataRef {

    private final String title;
    private final String desc;
    private final String imgUrl;

    NativeADDataRef(String title, String desc, String imgUrl) {
        this.title = title;
        this.desc = desc;
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getIconUrl() {
        return imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isAPP() {
        return false;
    }

    public void onClicked(View view) {
    }
}
