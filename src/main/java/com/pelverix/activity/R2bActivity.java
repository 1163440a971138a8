/*
 * Base for purchase screens that lays a recharge panel over the activity content. onCreate
 * inflates layout_recharge_panel into android.R.id.content and binds a RechargeController to it.
 * Subclasses record what is being bought through setNeedGold, setBatchInfo and pendingChapterId.
 * They then call showRechargeDialog, showBatchRecharge or showRechargePanel, all of which set the
 * tip, reload the controller and show the panel. Whether the user recharges or closes,
 * handOnRecDialogClose receives "recharged" or "close", and subclasses override it and the
 * batchBuy hooks to resume the purchase.
 */
package com.pelverix.activity;

import common.GsonUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.BatchInfo;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.PayInfo;
import com.pelverix.model.User;
import com.pelverix.task.RecDialogTask;
import com.pelverix.util.AccountUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import enums.PayPosition;
import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

/**
 * 购买类界面的基类：余额不足时的充值面板（layout_recharge_panel，在界面内充值），
 * 记着待买的章节与批量购买，充值面板关闭后交给 handOnRecDialogClose。
 */
public abstract class R2bActivity extends SupperActivity implements View.OnClickListener {

    /**
     * Simple class name used as the log prefix in reloadUserInfo.
     */
    protected final String tag = getClass().getSimpleName();

    /**
     * 余额不足时待买的一章
     */
    protected volatile String pendingChapterId;

    /**
     * 最近一次批量购买的选择，充值后据此再买
     */
    protected volatile BatchInfo lastBatchInfo;

    /**
     * 充值面板
     */
    protected View rechargeView;

    private TextView rechargeTipView;

    private RechargeController rechargeController;

    protected PayPosition payPosition;

    /**
     * Gold required for the pending purchase, shown by showRechargeDialog. Only setNeedGold
     * changes it.
     */
    private int needGold;

    /**
     * 1 单章，2 批量
     */
    private int needGoldType;

    /**
     * True between onResume and onPause, so isTopActivity answers false while this screen is
     * paused.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Inflated without attaching, then added as the last child of android.R.id.content, so the
        // panel draws above the views added before it.
        rechargeView = LayoutInflater.from(this).inflate(R.layout.layout_recharge_panel, content, false);
        content.addView(rechargeView);
        rechargeTipView = (TextView) rechargeView.findViewById(R.id.recharge_panel_tip);
        rechargeView.findViewById(R.id.recharge_panel_close).setOnClickListener(this);
        rechargeController = new RechargeController(this, rechargeView, new RechargeController.Listener() {
            @Override
            public void onRecharged(int gold) {
                // A successful recharge goes through the same close hook as the close button,
                // tagged "recharged" so subclasses can continue the purchase.
                handOnRecDialogClose("recharged");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recharge_panel_close) {
            // 不充值就关掉：不再等着买
            resetPayState(false, false);
            // The pay state was cleared just before, so "close" tells the hook that nothing should
            // resume.
            handOnRecDialogClose("close");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the controller receive results from payment screens it started inside this panel.
        rechargeController.onActivityResult(requestCode, resultCode, data);
    }

    // ---- 充值面板 ----

    public void setPayPosition(PayPosition payPosition) {
        this.payPosition = payPosition;
    }

    public PayPosition getPayPosition() {
        return payPosition;
    }

    /**
     * @param type 1 单章，2 批量
     */
    public void setNeedGold(int needGold, int type) {
        this.needGold = needGold;
        this.needGoldType = type;
    }

    public void setBatchInfo(BatchInfo batchInfo) {
        this.lastBatchInfo = batchInfo;
    }

    /**
     * 清掉待买的章节与批量购买
     *
     * @param keepChapter 保留待买的章节
     * @param keepBatch   保留批量购买
     */
    public void resetPayState(boolean keepChapter, boolean keepBatch) {
        if (!keepChapter) {
            pendingChapterId = null;
        }
        if (!keepBatch) {
            lastBatchInfo = null;
        }
    }

    /**
     * 余额不足：显示充值面板，说明要多少金币
     */
    public void showRechargeDialog() {
        User user = AccountUtils.getUser();
        // The balance is Android gold plus coupons, and a missing user shows 0; for example 30
        // gold and 5 coupons give "余额35".
        int balance = user != null ? user.getAndroidGoldNum() + user.getCoupon() : 0;
        // Any type other than 2, including the default 0, reads as a single chapter.
        String what = needGoldType == 2 ? "批量购买" : "本章";
        showRecharge(what + "需" + needGold + "金币，余额" + balance + "，请充值");
    }

    /**
     * 显示充值面板
     */
    public void showRechargePanel() {
        showRecharge(getString(R.string.recharge_title));
    }

    /**
     * 批量购买余额不足：显示充值面板
     *
     * @param goldNeed 原价合计
     */
    public void showBatchRecharge(List<Chapter> chapters, int goldNeed, Book book) {
        // pay can be below goldNeed when the book's pricing applies; for example goldNeed 100 and
        // pay 80 give "80金币（原价100）", while equal values give just "100金币".
        int pay = calculateNeedGold(chapters, goldNeed, book);
        User user = AccountUtils.getUser();
        int balance = user != null ? user.getAndroidGoldNum() + user.getCoupon() : 0;
        String price = pay < goldNeed ? pay + "金币（原价" + goldNeed + "）" : pay + "金币";
        // A null chapter list shows as 0 chapters in the tip.
        showRecharge("购买" + (chapters != null ? chapters.size() : 0) + "章需" + price + "，余额" + balance + "，请充值");
    }

    /**
     * Every show path passes through here, and the controller is reloaded each time so its options
     * are fresh when the panel appears.
     */
    private void showRecharge(String tip) {
        rechargeTipView.setText(tip);
        rechargeController.load();
        rechargeView.setVisibility(View.VISIBLE);
    }

    public void hideRechargeView() {
        rechargeView.setVisibility(View.GONE);
    }

    /**
     * 几章按书的优惠计价的合计（服务器按同一规则收费）
     *
     * @param goldNeed 原价合计
     */
    public int calculateNeedGold(List<Chapter> chapters, int goldNeed, Book book) {
        // With no list, the caller's total comes back unchanged. With a list, goldNeed is ignored
        // and each chapter's coin goes through PayInfo.priceOf for the book, so an empty list
        // yields 0.
        if (chapters == null) {
            return goldNeed;
        }
        int sum = 0;
        for (Chapter chapter : chapters) {
            sum += PayInfo.priceOf(book, chapter.getCoin());
        }
        return sum;
    }

    /**
     * 按本地记下的用户刷新显示的余额
     */
    public void refreshGold() {
        // The controller's gold display updates first, and then the subclass is notified through
        // onUserInfoUpdated.
        rechargeController.refreshGold();
        onUserInfoUpdated();
    }

    /**
     * 向服务器重取余额，取回后 onUserInfoUpdated
     *
     * @param from 谁要刷新（日志用）
     */
    public void reloadUserInfo(String[] from) {
        User user = AccountUtils.getUser();
        if (user != null) {
            // Only the first element of from goes into the log tag, and a null or empty array
            // gives "()". Without a logged-in user no request is made.
            new RecDialogTask(this, user.getUserID(), tag + "->reloadUserInfo(" + (from != null && from.length > 0 ? from[0] : "") + ")")
                    .prepare().execute();
        }
    }

    /**
     * 用户信息（余额）变了
     */
    protected void onUserInfoUpdated() {
    }

    /**
     * 充值面板关了（充值成功，或点了关闭）
     *
     * @return 子类自定
     */
    protected int handOnRecDialogClose(String from) {
        // Overrides should call super so that the panel is hidden.
        hideRechargeView();
        return 0;
    }

    /**
     * 批量购买当前章起的 count 章
     *
     * @return 买下（或加入下载）的章数
     */
    protected int batchBuy(int count) {
        return 0;
    }

    /**
     * 批量购买从列表第 startIndex 章起的 count 章
     */
    protected int batchBuy(int count, int startIndex) {
        return 0;
    }

    /**
     * @param className 类名；内部类（含$）按外面的类算
     * @return 这个类的界面正在前台
     */
    public boolean isTopActivity(String className) {
        if (className == null) {
            return false;
        }
        // The index must be above 0, so a name beginning with '$' is compared whole. For example
        // "com.x.Foo$1" becomes "com.x.Foo" and is compared with this object's runtime class name.
        int inner = className.indexOf('$');
        String name = inner > 0 ? className.substring(0, inner) : className;
        return resumed && name.equals(getClass().getName());
    }

    // ---- 统计 ----

    /**
     * @return 本界面的统计参数
     */
    public Map<String, Object> getStatParams() {
        return new HashMap<String, Object>();
    }

    /**
     * 充值、购买的统计记录（页面为充值框）
     */
    public StatRecord newStatRecord(ActionType at, Object map, String target) {
        StatRecord statRecord = StatRecord.getNewInstance();
        // The page is always the recharge dialog, whatever screen records it; the parent page and
        // this screen's stat params are attached.
        statRecord.setPage(AppPage.recharge_dialog.name());
        statRecord.setParentPage(getParentPage());
        statRecord.addParamForPage(getStatParams());
        if (map != null) {
            // Action params are serialised to JSON only when a map is given.
            statRecord.setActionParams(GsonUtil.getGson().toJson(map));
        }
        statRecord.setAction(at.name());
        statRecord.setTarget(target);
        return statRecord;
    }
}
