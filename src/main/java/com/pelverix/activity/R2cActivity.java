/*
 * Adds what reading screens share to the purchase base: a main-looper Handler that passes messages
 * to executeMessage until destroyed, a connectivity receiver feeding onNetworkStateChanged,
 * status-bar hooks and a second overlay, layout_batch_buy_panel. refreshPurchaseView chooses by
 * PayPosition. Batch buy shows the 10, 50 and all buttons; whole-book buy shows only the book
 * button and fetches price and ownership in the background before enabling it; any other position
 * falls back to the recharge panel. Panel clicks call hooks such as purchaseBatch, buyBook and
 * batchDownload that subclasses implement, and after a recharge handOnRecDialogClose passes
 * "recharged" to executeEvent. onCreate registers the receiver, and onDestroy unregisters it and
 * drops pending messages.
 */
package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ChapterInfo;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.CoinFetchInfo;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.task.online.LoadBuyedMapTask;
import com.pelverix.util.AccountUtils;

import java.util.ArrayList;
import java.util.HashMap;

import java.util.List;
import java.util.Map;

import bookinfo.ReaderInfo;
import enums.PayPosition;
import network.NetworkState;
import services.BookService;
import services.PayService;
import services.ServerApi;
import tracking.AppPage;

/**
 * 阅读类界面的基类：界面内的消息循环（sendEmptyMessage… → executeMessage），
 * 网络变化的通知，状态栏样式，以及批量购买用的章节表
 */
public abstract class R2cActivity extends R2bActivity implements AdapterView.OnItemClickListener {

    /**
     * 界面已销毁
     */
    protected volatile boolean destroyed = false;

    /**
     * Set in onCreate after the base panel exists, and available to subclasses for their own
     * inflation.
     */
    protected LayoutInflater inflater;

    /**
     * 批量购买可选的章节
     */
    protected volatile List<ChapterInfo> chapterItems;

    /**
     * 选中文字后的菜单、阅读引导、购买入口、购买提示层、随主题变化的菜单
     */
    protected View selectionMenu;

    protected View guideLayout;

    protected View buyEntryView;

    protected View buyBookDialogLayout;

    protected View themeRootView;

    /**
     * 加载中的遮罩
     */
    protected View overlayView;

    /**
     * 批量购买面板（layout_batch_buy_panel）
     */
    private View batchBuyPanel;

    private TextView batchBuyTipView;

    /**
     * 批量购买面板上最近选的章数，充值后据此再买
     */
    protected int batchIndex;

    /**
     * Bound to the main looper, so executeMessage runs on the UI thread whichever thread sent the
     * message. The destroyed check drops messages that are delivered after onDestroy.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!destroyed) {
                executeMessage(msg);
            }
        }
    };

    /**
     * Runs on each CONNECTIVITY_ACTION broadcast; NetworkState.of reads the current state from the
     * context.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkStateChanged(NetworkState.of(context));
        }
    };

    /**
     * Records whether registration succeeded so that onDestroy unregisters only in that case,
     * since unregistering a receiver that was never registered throws.
     */
    private boolean networkReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        // A registration failure is only logged, and the screen continues without network
        // notifications.
        try {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            networkReceiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Added after the recharge panel that the base onCreate placed, so this panel draws above
        // it.
        batchBuyPanel = inflater.inflate(R.layout.layout_batch_buy_panel, content, false);
        content.addView(batchBuyPanel);
        batchBuyTipView = (TextView) batchBuyPanel.findViewById(R.id.batch_buy_panel_tip);
        // All five buttons go to this class's onClick, which passes ids it does not handle on to
        // the base class.
        batchBuyPanel.findViewById(R.id.batch_buy_panel_next_10).setOnClickListener(this);
        batchBuyPanel.findViewById(R.id.batch_buy_panel_next_50).setOnClickListener(this);
        batchBuyPanel.findViewById(R.id.batch_buy_panel_all).setOnClickListener(this);
        batchBuyPanel.findViewById(R.id.batch_buy_panel_book).setOnClickListener(this);
        batchBuyPanel.findViewById(R.id.batch_buy_panel_close).setOnClickListener(this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs on each content change. findOrCreate keeps these fields non-null even when the
        // layout lacks a view, so subclasses can call methods on them without null checks.
        selectionMenu = findOrCreate(R.id.act_book_reading_sel_menu);
        guideLayout = findOrCreate(R.id.act_book_reading_guide_layout);
        buyEntryView = findOrCreate(R.id.act_book_reading_buy_entry);
        buyBookDialogLayout = findOrCreate(R.id.act_book_reading_buy_dialog_layout);
        themeRootView = findOrCreate(R.id.layout_reader_bottom_menu_root);
        overlayView = findOrCreate(R.id.act_book_reading_progress_loading);
        // On a placeholder view this listener never fires, because the placeholder is not attached
        // to the window.
        buyBookDialogLayout.setOnClickListener(this);
    }

    /**
     * @return 布局里的视图；布局里没有时为一个不显示的空视图
     */
    private View findOrCreate(int id) {
        View view = findViewById(id);
        // The placeholder is detached and GONE, so calls such as setVisibility on it change
        // nothing on screen.
        if (view == null) {
            view = new View(this);
            view.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    protected void onDestroy() {
        // Set first so that handleMessage and the async callbacks that check isSelfDestoryed
        // ignore anything arriving late.
        destroyed = true;
        // A null token removes every pending message and callback on this handler.
        messageHandler.removeCallbacksAndMessages(null);
        if (networkReceiverRegistered) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            networkReceiverRegistered = false;
        }
        super.onDestroy();
    }

    // ---- 消息循环 ----

    /**
     * 在UI线程上处理 sendEmptyMessage/sendMessage 发来的消息
     */
    public void executeMessage(Message msg) {
    }

    public void sendEmptyMessage(int what) {
        messageHandler.sendEmptyMessage(what);
    }

    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        messageHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void sendMessage(Message msg) {
        // Message.obtain(msg) enqueues a copy, so the caller may reuse or recycle its own
        // instance.
        messageHandler.sendMessage(Message.obtain(msg));
    }

    public void removeMessage(int what) {
        messageHandler.removeMessages(what);
    }

    /**
     * @throws IllegalStateException 不在UI线程上
     */
    public void checkRunOnUI() {
        // Compares the calling thread's looper with the main one; a thread without a looper gets
        // null and also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("not on the UI thread");
        }
    }

    /**
     * @return 界面已销毁或正在关闭
     */
    public boolean isSelfDestoryed() {
        // isFinishing covers the gap between finish() and onDestroy, while destroyed is still
        // false.
        return destroyed || isFinishing();
    }

    // ---- 状态栏 ----

    @Override
    protected void initStatusBar() {
        super.initStatusBar();
        // The subclass style is applied after the base setup, so it can change what the base set.
        applyStatusBarStyle();
    }

    /**
     * 状态栏的颜色，由子类按日夜间设置
     */
    protected void applyStatusBarStyle() {
    }

    /**
     * 全屏：隐藏状态栏
     */
    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // ---- 统计 ----

    /**
     * @return 本界面的页面名（统计用）
     */
    public String getCurrentPage() {
        return AppPage.yu_du.name();
    }

    /**
     * @return 本界面的页面参数（统计用）
     */
    public Map<String, Object> getPageParamMap() {
        // Reuses the parent page params from the base class.
        return getParentPageParams();
    }

    // ---- 网络 ----

    /**
     * 网络连上或断开
     */
    protected void onNetworkStateChanged(NetworkState networkState) {
    }

    // ---- 列表 ----

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    // ---- 批量购买 ----

    /**
     * 批量购买可选的章节（书打开后设置）
     */
    protected void setChapterList(List<ChapterInfo> chapters) {
        this.chapterItems = chapters;
    }

    // ---- 购买 ----

    /**
     * 显示购买面板：批量购买时为批量购买面板，否则为充值面板
     */
    protected void refreshPurchaseView() {
        // For batch_buy the tip shows the unbought count and balance next to the 10, 50 and all
        // buttons. For zenben_buy a placeholder tip stays while loadBookBuyInfo runs. A null or
        // any other position opens the recharge panel.
        if (getPayPosition() == PayPosition.batch_buy) {
            refreshChapterView();
            showBuyPanel(false);
        } else if (getPayPosition() == PayPosition.zenben_buy) {
            // This text remains until updateBuyInfo replaces it. If getBook() is null,
            // loadBookBuyInfo returns at once and the tip and disabled button stay as they are.
            batchBuyTipView.setText("正在取书价...");
            showBuyPanel(true);
            loadBookBuyInfo();
        } else {
            showRechargePanel();
        }
    }

    /**
     * @param wholeBook 整本购买（只有“整本购买”与“关闭”），否则批量购买
     */
    private void showBuyPanel(boolean wholeBook) {
        // The batch buttons are hidden in whole-book mode, and the book button is shown only in
        // that mode.
        int batch = wholeBook ? View.GONE : View.VISIBLE;
        batchBuyPanel.findViewById(R.id.batch_buy_panel_next_10).setVisibility(batch);
        batchBuyPanel.findViewById(R.id.batch_buy_panel_next_50).setVisibility(batch);
        batchBuyPanel.findViewById(R.id.batch_buy_panel_all).setVisibility(batch);
        View bookButton = batchBuyPanel.findViewById(R.id.batch_buy_panel_book);
        bookButton.setVisibility(wholeBook ? View.VISIBLE : View.GONE);
        // 取到书价后才能买
        bookButton.setEnabled(false);
        batchBuyPanel.setVisibility(View.VISIBLE);
    }

    /**
     * 整本购买前向服务器取书（书价）与这个用户已买的章节：全都买过了时 onBookReady，否则 updateBuyInfo
     */
    private void loadBookBuyInfo() {
        final Book book = getBook();
        // With no book no request is made, and the panel stays as refreshPurchaseView left it.
        if (book == null) {
            return;
        }
        new BaseRoboAsyncTask<Book>(this) {
            // Written by run() on the background thread and read in onSuccess on the UI thread.
            private volatile boolean bought;

            @Override
            protected Book run() throws Exception {
                PayService payService = new PayService();
                List<String> owned = payService.loadBoughtChapterIds(book.getBookID());
                // The book counts as fully bought when every chapter with coin > 0 is among the
                // owned ids. Free chapters are ignored, so a book with no priced chapters counts
                // as bought.
                boolean all = true;
                for (Chapter chapter : payService.loadChapters(book.getBookID())) {
                    if (chapter.getCoin() > 0 && !owned.contains(chapter.getId())) {
                        all = false;
                    }
                }
                if (all) {
                    // The owned ids are recorded in LoadBuyedMapTask only when the whole book is
                    // bought.
                    LoadBuyedMapTask.addBought(book.getBookID(), owned);
                }
                bought = all;
                List<Book> books = new BookService().loadBooksByIds(book.getBookID());
                // Falls back to the local book when the server returns no match, so onSuccess
                // always receives a book.
                return books.isEmpty() ? book : books.get(0);
            }

            @Override
            protected void onSuccess(Book fresh) throws Exception {
                super.onSuccess(fresh);
                // The activity may have closed while the request ran.
                if (isSelfDestoryed()) {
                    return;
                }
                if (bought) {
                    onBookReady();
                } else {
                    updateBuyInfo(fresh);
                }
            }
        }.execute();
    }

    /**
     * 整本购买的书价取到了：面板上显示书价与余额，可以买了
     *
     * @param book 服务器给的书
     */
    public void updateBuyInfo(Book book) {
        User user = AccountUtils.getUser();
        int balance = user != null ? user.getAndroidGoldNum() + user.getCoupon() : 0;
        // getBookScore is cast to int, which drops any fraction; for example 299.0 shows as
        // "需299金币".
        batchBuyTipView.setText("整本购买《" + book.getBookTitle() + "》需" + (int) book.getBookScore() + "金币，余额" + balance + "金币");
        batchBuyPanel.findViewById(R.id.batch_buy_panel_book).setEnabled(true);
    }

    /**
     * 整本购买的书这个用户已全都买过了：收起购买面板
     */
    protected void onBookReady() {
        batchBuyPanel.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.batch_buy_panel_next_10 || id == R.id.batch_buy_panel_next_50) {
            batchBuyPanel.setVisibility(View.GONE);
            // For example next_10 sets batchIndex to 10 and calls purchaseBatch(10). The value
            // stays in the field for subclasses to reuse later.
            batchIndex = id == R.id.batch_buy_panel_next_10 ? 10 : 50;
            purchaseBatch(batchIndex);
        } else if (id == R.id.batch_buy_panel_book) {
            batchBuyPanel.setVisibility(View.GONE);
            Book book = getBook();
            if (book != null) {
                // The book's pay way is passed to buyBook as the buy type.
                buyBook(book.getPayWay());
            }
        } else if (id == R.id.batch_buy_panel_all) {
            batchBuyPanel.setVisibility(View.GONE);
            Book book = getBook();
            if (book != null) {
                // The amount is the book-priced sum over the unbought chapters, and the payment
                // type is 0. goldNeed 0 would matter only for a null list, and getUnboughtChapters
                // always returns a list.
                batchDownload(book.getBookID(), calculateNeedGold(getUnboughtChapters(), 0, book), 0);
            }
        } else if (id == R.id.batch_buy_panel_close) {
            batchBuyPanel.setVisibility(View.GONE);
            // 只能整本买的书，不买就读不了
            Book book = getBook();
            // For books without isNeedBuyAll, closing only hides the panel.
            if (book != null && book.isNeedBuyAll()) {
                finishIfIdle();
            }
        } else {
            // Other ids, including recharge_panel_close, go to R2bActivity.onClick.
            super.onClick(v);
        }
    }

    /**
     * @return 正在读的书
     */
    public abstract Book getBook();

    /**
     * @return 批量购买可选的章节中要花钱而还没买的
     */
    protected List<Chapter> getUnboughtChapters() {
        // Returns a new list, which is empty when chapterItems is null.
        List<Chapter> list = new ArrayList<Chapter>();
        if (chapterItems != null) {
            for (ChapterInfo info : chapterItems) {
                Chapter chapter = info.getChapter();
                // A chapter counts as unbought when it has a price and its id is not in
                // BookReadingActivityNew's purchase history. Entries without a chapter are
                // skipped.
                if (chapter != null && chapter.getCoin() > 0 && !BookReadingActivityNew.isInBuyHistory(chapter.getId())) {
                    list.add(chapter);
                }
            }
        }
        return list;
    }

    /**
     * 从当前章起批量购买 count 章
     *
     * @return 买下（或加入下载）的章数
     */
    protected int purchaseBatch(int count) {
        return 0;
    }

    /**
     * 买下书的全部章节
     *
     * @param amount  应付金币
     * @param payType -1 买后从当前位置重新打开书
     */
    protected void batchDownload(String bookId, int amount, int payType) {
    }

    /**
     * 整本购买
     *
     * @param buyType 书的付费方式（2 全本购买）
     */
    protected void buyBook(int buyType) {
    }

    /**
     * 充值成功后（充值面板关了）：子类重取余额，接着买
     *
     * @return 子类自定
     */
    protected int executeEvent(String eventName) {
        return 0;
    }

    @Override
    protected int handOnRecDialogClose(String from) {
        super.handOnRecDialogClose(from);
        // Only a successful recharge continues to executeEvent. "close" returns 0 after the base
        // has hidden the panel.
        if ("recharged".equals(from)) {
            return executeEvent(from);
        }
        return 0;
    }

    /**
     * 只能整本买的书，购买面板关了而什么都没买时，关闭阅读
     */
    protected void finishIfIdle() {
    }

    /**
     * @return 购买面板或充值面板正显示着
     */
    protected boolean isPanelShowing() {
        // rechargeView is set in the base onCreate, and the null check covers calls made before
        // that.
        return batchBuyPanel.getVisibility() == View.VISIBLE
                || (rechargeView != null && rechargeView.getVisibility() == View.VISIBLE);
    }

    /**
     * 服务器拒绝了购买（余额不足）：重取余额，显示充值面板
     */
    protected void handleFatalError(String[] from) {
        // The reload runs as a background task, so the recharge panel opens at once without
        // waiting for the new balance.
        reloadUserInfo(from);
        showRechargePanel();
    }

    /**
     * 批量购买面板的说明：余额与还没买的章数
     */
    protected void refreshChapterView() {
        User user = AccountUtils.getUser();
        int balance = user != null ? user.getAndroidGoldNum() + user.getCoupon() : 0;
        // For example 3 unbought chapters with 30 gold and 5 coupons give "还有3章未购买，余额35金币".
        batchBuyTipView.setText("还有" + getUnboughtChapters().size() + "章未购买，余额" + balance + "金币");
    }

    /**
     * 买后刷新余额与面板
     */
    protected void refreshPriceInfo() {
        // The gold display and onUserInfoUpdated run first, then the batch tip is rebuilt with the
        // current stored balance.
        refreshGold();
        refreshChapterView();
    }

    /**
     * 买后刷新购买状态（余额）
     */
    protected void refreshBuyState() {
        refreshGold();
    }

    /**
     * 买完了：收起购买与充值面板，不再等着买
     */
    protected void resetBuyUi() {
        batchBuyPanel.setVisibility(View.GONE);
        hideRechargeView();
        // Clears both the pending chapter and the batch selection, so nothing resumes after a
        // later recharge.
        resetPayState(false, false);
    }

    /**
     * @return 这一章怎样得到：免费、已购、会员免费或金币购买
     */
    protected CoinFetchInfo getCoinFetchInfo(Chapter chapter, int coin, Book book) {
        // Checks run in order and the first match wins. No chapter or coin <= 0 means free, an id
        // in the purchase history means bought, and a VIP book with vipFreeTime > 0 means VIP
        // free; anything else is a coin purchase.
        if (chapter == null || coin <= 0) {
            return new CoinFetchInfo("免费");
        }
        if (BookReadingActivityNew.isInBuyHistory(chapter.getId())) {
            return new CoinFetchInfo("已购买");
        }
        VipInfo vipInfo = AccountUtils.getVipInfo();
        if (book != null && book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
            return new CoinFetchInfo("会员免费");
        }
        return new CoinFetchInfo("金币购买");
    }

    /**
     * 向服务器取读者信息（折扣），取到后交给 {@link #onReaderInfoLoaded}
     *
     * @param extras 原样交回 onReaderInfoLoaded
     */
    protected void requestReaderInfo(final Bundle extras) {
        new BaseRoboAsyncTask<ReaderInfo>(this) {
            @Override
            protected ReaderInfo run() throws Exception {
                // Posts the body {"name":"reader"} to /config and parses the response as
                // ReaderInfo.
                Map<String, Object> body = new HashMap<String, Object>();
                body.put("name", "reader");
                return ServerApi.post("/config", body, ReaderInfo.class);
            }

            @Override
            protected void onSuccess(ReaderInfo readerInfo) throws Exception {
                super.onSuccess(readerInfo);
                // Skipped when the screen has closed in the meantime, so subclasses need no check
                // of their own.
                if (!isSelfDestoryed()) {
                    onReaderInfoLoaded(readerInfo, extras);
                }
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
    }

    /**
     * 读者信息取到了
     */
    protected void onReaderInfoLoaded(ReaderInfo readerInfo, Bundle extras) {
    }
}
