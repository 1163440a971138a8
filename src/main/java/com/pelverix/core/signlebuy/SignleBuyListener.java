/*
 * Callback contract for the purchase page: SignleBuyView reports chapter picks, single and batch
 * purchases, video unlocks, VIP, recharge and the auto-buy switch through it.
 */
package com.pelverix.core.signlebuy;

import android.os.Bundle;
import android.view.View;

import com.pelverix.model.BatchInfo;
import com.pelverix.model.Chapter;

/**
 * 购买页上的操作，由购买页界面处理
 */
public interface SignleBuyListener {

    /**
     * 点了章节列表中的一章
     */
    void onChapterClick(Chapter chapter);

    /**
     * 用余额买这一章
     *
     * @param sender 点的按钮（购买期间不可点）
     */
    void onBuyClick(View sender, Chapter chapter, Bundle bundle);

    /**
     * 从某章起批量买几章
     */
    void onBatchBuyClick(View sender, BatchInfo batchInfo);

    /**
     * 看视频解锁，按钮的 tag（Integer）为起始章节在列表中的位置
     */
    void onWatchVideoClick(View sender);

    /**
     * Takes the same arguments as onBuyClick: the clicked view, the chapter and a bundle.
     */
    void onWatchAdClick(View sender, Chapter chapter, Bundle bundle);

    /**
     * SignleBuyView passes the currently selected chapter.
     */
    void onOpenVipClick(Chapter chapter);

    /**
     * 打开充值面板
     */
    void onShowRechargeClick(Chapter chapter);

    /**
     * 打开充值页
     */
    void onRechargeEntryClick(int index);

    /**
     * 点了充值（统计）
     */
    void onRechargeClick(View sender);

    /**
     * 自动购买下一章的开关
     */
    void setAutoBuy(boolean auto);
}
