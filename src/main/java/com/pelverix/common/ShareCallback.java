package com.pelverix.common;

import com.pelverix.activity.ReadingHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 分享的结果（ReadingHelper 的分享面板）
 */
public interface ShareCallback {

    /**
     * @param platform 分享到的平台
     */
    void onSuccess(SHARE_MEDIA platform, ReadingHelper readingHelper);

    /**
     * 没有分享出去（平台不可用、出错或取消）
     */
    void onFailed(ReadingHelper readingHelper);
}
