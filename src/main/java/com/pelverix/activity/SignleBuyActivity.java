/*
 * Lets the reader buy a single locked chapter of a book, buy a run of chapters in one batch, or
 * unlock chapters by watching a reward video. Then it returns the chapter index to open to the
 * activity that started it, under the result extra "start_chapter_id_index". onCreate reads the
 * book and chapter from the intent and picks a mode (1 buy, 2 video unlock). It then starts two
 * tasks: one loads the chapter list and builds the SignleBuyView, the other loads the map of
 * already bought chapter ids, and loadCounter tracks the pair. Clicks on the view come back
 * through the SignleBuyViewListener and SignleBuyListener callbacks, which start online purchase,
 * batch purchase or unlock tasks. Those tasks finish the activity with a result when they succeed,
 * or open a recharge panel when gold runs short.
 */
package com.pelverix.activity;

import common.FileUtil;
import common.GsonUtil;
import common.NetworkUtil;
import common.StringUtil;
import common.ToastUtil;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import exceptions.FatalException;

import app.data.model.ErrorRecord;
import app.data.model.PurchaseRecord;
import app.data.model.UploadManager;

import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.signlebuy.SignleBuyView;
import com.pelverix.core.signlebuy.SignleBuyListener;
import com.pelverix.core.signlebuy.SignleBuyViewListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.BuyResult;
import com.pelverix.model.Chapter;
import com.pelverix.model.PayInfo;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.model.ChapterUnlockConfig;
import com.pelverix.model.BatchInfo;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.BatchBuyTask;
import com.pelverix.task.DownloadTask;
import com.pelverix.task.ResetVideoTask;
import com.pelverix.task.LoadChapterListTask;
import com.pelverix.task.RecDialogTask;
import com.pelverix.task.UnlockChaptersTask;
import com.pelverix.task.online.LoadBuyedMapTask;
import com.pelverix.task.online.OnlineBuyTask;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AppUtils;
import com.ads.mediation.AdHandle;
import com.ads.mediation.AdDetailListener;
import com.ads.mediation.AdManager;

import ads.AdItem;
import ads.AdSlot2;
import ads.AdPlacements;

import ad.AdParams;
import enums.PayPosition;
import enums.LoadType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class SignleBuyActivity extends R2bActivity implements View.OnClickListener, SignleBuyListener,SignleBuyViewListener {


    /**
     * Shared by every instance because it is static. onCreate sets it from the per-book file saved
     * by AnalyticsUtil, or to true when that file is absent. setAutoBuy and successful purchases
     * write it back.
     */
    private static volatile boolean autoBuy = false;

    public static boolean isAutoBuy() {
        return autoBuy;
    }

    /**
     * Deserialized from the "bk" extra in onCreate. The activity finishes at once if it is null,
     * so the other methods can assume it is set after onCreate.
     */
    private volatile Book book;

    /**
     * Chapter the caller was reading. It may be null, and then the chapter list opens at index 0.
     */
    private volatile Chapter currentChapter;

    /**
     * Sentinel meaning no video unlock start index is chosen. startChapterIDIndex starts at this
     * value and returns to it after each unlock task.
     */
    private  final int initialIndex=-1;

    @InjectView(R.id.act_signle_buy_left_iv)
    View layoutBackButton;

    @InjectView(R.id.act_signle_buy_content_view)
    ViewGroup contentView;
    SignleBuyView signleBuyView = null;

    /**
     * Null until LoadChapterListTask succeeds with a non-empty list. Every method that indexes it
     * must allow for that.
     */
    private List<Chapter> chapters = null;
    /**
     * Index in chapters where the view opens; batchBuy(int) also uses it as the start index.
     */
    private int currentIndex=0;

    final int pageType = 2;
    View buyButtonView;

    /**
     * Chapter ids whose click page-view event was already sent, so each chapter reports it once
     * per activity; cleared in onDestroy.
     */
    Map<String,String> chapterIdMap=new HashMap<>();

    /**
     * Bought chapter ids loaded from file; null until LoadBuyedMapTask delivers a result.
     */
    HashMap<String, String> buyedMap = null;



    /**
     * Counts finished loads of the chapter list and the bought map. When the bought-map task sees
     * it reach 2, it refreshes the view and sets it back to 0.
     */
    private final AtomicInteger loadCounter=new AtomicInteger(0);

    /**
     * Created lazily by initRewardVideo on the first video request and reused after that.
     */
    private AdHandle rewardVideoAd;

    /**
     * Holds the uuid of the reward video that is playing. loadRewardVideo refuses to start when it
     * holds anything, so it has at most one entry. onAdClosed or onAdFailed removes the entry.
     */
    private final Queue<String> rewardUuidQueue=new LinkedBlockingDeque<>();


    /**
     * First chapter index for a video unlock, read from the tag of the clicked button in
     * onWatchVideoClick.
     */
    private int startChapterIDIndex=-1;

    /**
     * 1 for single chapter purchase, 2 for video unlock. decideMode sets it, and getStatParams and
     * reportPurchaseStats read it.
     */
    private int mode=1;

    /**
     * Remaining video count copied from the unlock config in decideMode.
     */
    private int watchVideoCount=0;

    /**
     * Builds the launch intent. The "bk" and "chapter" keys must match the ones onCreate reads
     * back.
     */
    public static Intent createIntent(Context context,Book book,Chapter curChapter){
        Intent intent=new Intent(context,SignleBuyActivity.class);
        Bundle bundle=new Bundle();
        bundle.putSerializable("bk",book);
        bundle.putSerializable("chapter",curChapter);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_signle_buy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window preparation runs before super.onCreate, so window features are applied before the
        // content view is created.
        SupperActivity.prepareWindow(this);
        super.onCreate(savedInstanceState);
        setDisableSwipe();

        initStatusBar();
        AppUtils.onEvent("Read_Single_PV","文字");
        Bundle bd = getIntent().getExtras();
        // The extras may be missing; book then stays null and the activity finishes on the next
        // check.
        if (bd != null) {
            book = (Book) bd.getSerializable("bk");
            currentChapter = (Chapter) bd.getSerializable("chapter");
        }
        if (book == null) {
            finish();
            return;
        }
        // The mode must be chosen before the view is built, because stat records and the view
        // depend on getMode.
        decideMode();
        ErrorRecord bookSF=getBookSF();
        if(bookSF!=null){
            book.setBookSF(bookSF);
        }
        layoutBackButton.setOnClickListener(this);
        UploadManager.addToDB(createStatRecord(ActionType.view,null,AppPage.page_self.name()).addParamForPage(getParentPageParams()));
        // Auto-buy defaults to on for a book with no saved preference file.
        if (FileUtil.fileExist(AnalyticsUtil.getAutoBuyFilePath(book.getBookID()))) {
            autoBuy = AnalyticsUtil.readAutoBuy(book.getBookID());
        } else {
            autoBuy = true;
        }
        // Immersive mode (API 19 and up) keeps the navigation bar hidden after user interaction;
        // API 14 to 15 can only hide it.
        if(shouldHideNavigation((Context) this)){
            if (Build.VERSION.SDK_INT >= 16) {
                int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (Build.VERSION.SDK_INT >= 19) uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                getGlobalView().setSystemUiVisibility(uiOption);
            } else if (Build.VERSION.SDK_INT >= 14) {
                getGlobalView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
        // Both loads run in parallel. The view is refreshed with bought status only after both
        // have finished, as counted by loadCounter.
        loadBuyedMap();
        loadChapterList();
    }

    @Override
    protected boolean isFullScreenLayout() {
        return true;
    }

    private void loadChapterList(){
        // Shows a progress dialog while loading. On success it builds the SignleBuyView inside a
        // LinearLayout padded by the status bar height, because the layout is full screen.
        new LoadChapterListTask(this,book.getBookID()){
            @Override
            protected void onSuccess(Object o) throws Exception {
                onChaptersLoaded((List) o);
            }
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                SignleBuyActivity.this.showProgressDialog("加载中...");
            }
            protected void onChaptersLoaded(List<Chapter> list) throws Exception {
                super.onSuccess(list);
                if (list == null || list.size() == 0) {
                    return;
                }
                chapters = list;
                currentIndex=0;
                // currentIndex points at the current chapter only if that chapter costs coins. A
                // free or unmatched chapter leaves it at 0; for example, if the current chapter
                // sits at position 5 and its coin is 0, the view opens at 0.
                for(int i=0;i<list.size();i++){
                    Chapter j=list.get(i);
                    if(j.getCoin()>0&&currentChapter!=null&&j.getId().equalsIgnoreCase(currentChapter.getId())){
                        currentIndex=i;break;
                    }
                }
                signleBuyView = new SignleBuyView(SignleBuyActivity.this, chapters, SignleBuyActivity.this.book, currentIndex, SignleBuyActivity.this,SignleBuyActivity.this);
                LinearLayout topLinearLayout= new LinearLayout(SignleBuyActivity.this);
                topLinearLayout.addView(signleBuyView);
                if(SignleBuyActivity.this.isFullScreenLayout()){
                    topLinearLayout.setPadding(0, SignleBuyActivity.this.getStatusBarHeight(), 0, 0);
                }
                // Index 0 puts the view before the existing children of contentView, so those
                // children, such as the back button, are drawn on top.
                contentView.addView(topLinearLayout, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                reportPurchaseStats();
            }
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                SignleBuyActivity.this.closeProgressDialog();
                SignleBuyActivity.this.loadCounter.incrementAndGet();
            }
        }.execute();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (signleBuyView != null) {
            return signleBuyView.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v == layoutBackButton) {
            finish();
        } else {
            super.onClick(v);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== RESULT_OK){
            if(requestCode==41393){
                Intent intent=new Intent();
                intent.putExtra("start_chapter_id_index",data.getIntExtra("start_chapter_id_index",0));
                setResult(RESULT_OK,intent);
                finish();
            }else if(requestCode==2){
                Intent intent=new Intent();
                intent.putExtra("start_chapter_id_index",data.getExtras().getInt("start_chapter_id_index",0));
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        final String from=getIntent().getStringExtra("from_class");
        if(StringUtil.isNotEmpty(from)){
            if(from.startsWith(SimpleReaderView.class.getName()+"_")){
                overridePendingTransition(R.anim.alpha_in_long, R.anim.alpha_out_long);
            }
        }
    }

    /**
     * Compares the user's gold plus coupons with the price from PayInfo. For example, 30 gold plus
     * 10 coupons against a price of 50 gives 40 < 50. The chapter id is then kept in
     * pendingChapterId and the recharge dialog opens instead of a purchase. Free chapters (price 0
     * or less) go straight to buyChapterById.
     */
    private void buyChapter(Chapter currentChapter) {
        PayInfo thisPayInfo = PayInfo
                .getInstance(book, currentChapter.getCoin());
        String chapterId = currentChapter.getId();
        String cahpterName = thisPayInfo.getPayDesc();
        int needGoldNum = thisPayInfo.getNeedPayCoin();
        Logger.d("buyChapter","BuyChapterTask.run()," + cahpterName);
        if (!NetworkUtil.isAvailable(this)) {
            showNetWorkDialog("提示", "网络已断开,请设置网络");
        } else {
            if(needGoldNum>0){
                User user = AccountUtils.getUser();
                int goldNum = 0;
                if (user != null) {
                    // With no logged-in user the balance is 0, so any priced chapter leads to the
                    // recharge dialog.
                    goldNum = (int) user.getAndroidGoldNum();
                    goldNum += user.getCoupon();
                }
                if (goldNum >= needGoldNum) {
                    resetPayState(false,false);
                    buyChapterById(chapterId);
                } else {
                    pendingChapterId=chapterId;
                    setPayPosition(PayPosition.signle_buy);
                    setNeedGold(needGoldNum,1);
                    showRechargeDialog();
                }
            }else {
                resetPayState(false,false);
                buyChapterById(chapterId);
            }
        }
    }

    /**
     * Records the chapter in the reader's buy history before returning, so batchBuy and
     * unlockChapterByVideo skip it later. It then hands the index back to the caller and shows
     * msg.
     */
    private void finishWithResult(String chapterId,int chapterIndex,String msg) {

        BookReadingActivityNew.addBuyHistory(chapterId);
        Intent intent = new Intent();
        intent.putExtra("start_chapter_id_index", chapterIndex);
        setResult(RESULT_OK, intent);
        ToastUtil.show(getApplicationContext(), msg);
        resetPayState(false,false);
        finish();
    }

    private void finishPurchased(String chapterId, int chapterIndex) {
        finishWithResult(chapterId,chapterIndex,"购买成功!");
    }


    /**
     * Disables the clicked buy button while the request runs and enables it again in onFinally, so
     * the purchase cannot be submitted twice.
     */
    private void buyChapterById(final String chapterId) {
        new OnlineBuyTask(this,book,chapterId){
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBuyResult((BuyResult) o);
            }
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                SignleBuyActivity.this.showProgressDialog("处理中...");
                if (buyButtonView != null)
                    buyButtonView.setEnabled(false);
            }

            protected void onBuyResult(BuyResult rs) throws Exception {
                // A null result ends the task with no feedback and leaves the activity open.
                if (rs != null) {
                    UploadManager.addToDB(SignleBuyActivity.this.newStatRecord(ActionType.purchase,null,"金币消耗").addParamForAction("gold",getCostGold()));
                    AnalyticsUtil.saveAutoBuy(SignleBuyActivity.this.book.getBookID(), SignleBuyActivity.isAutoBuy());
                    SignleBuyActivity.this.finishPurchased(getChapterId(), getChapterIndex());
                }
            }
            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A FatalException from the purchase is treated as too little balance: the chapter
                // and the amount the task reports go to the recharge dialog, just as in
                // buyChapter. A cancelled operation is ignored.
                if (e instanceof OperationCanceledException) {
                    // 用户取消，不做处理
                } else if (e instanceof FatalException) {
                    SignleBuyActivity.this.pendingChapterId=getChapterId();
                    SignleBuyActivity.this.setPayPosition(PayPosition.signle_buy);
                    SignleBuyActivity.this.setNeedGold(getNeedGold(),1);
                    SignleBuyActivity.this.showRechargeDialog();
                } else {
                    super.onException(e);
                }

            }
            @Override
            protected void onFinally() throws RuntimeException {
                if (buyButtonView != null)
                    buyButtonView.setEnabled(true);
                SignleBuyActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    @Override
    public void onOpenVipClick(Chapter chapter) {
            startActivityForResult(OpenVipActivity.createIntent(this,indexOfChapter(chapter),"单章购买"),2);
    }

    @Override
    public void onShowRechargeClick(Chapter chapter) {
            showRechargePanel();
    }

    @Override
    public void onBuyClick(View sender, Chapter chapter, Bundle bundle) {
        buyButtonView=sender;
        buyChapter(chapter);
    }

    @Override
    public void onBatchBuyClick(View sender, BatchInfo batchInfo) {
        // A null batch is ignored. Without a network a toast is shown and the batch info is not
        // stored.
        if(batchInfo!=null){
            if (!NetworkUtil.isAvailable(this)) {
                ToastUtil.show(this,"网络已断开,请设置网络");
            } else {
                setBatchInfo(batchInfo);
                batchBuy(batchInfo.getCount(),batchInfo.getStartIndex());
            }
        }
    }


    @Override
    public void onWatchAdClick(View sender, Chapter chapter, Bundle bundle) {
        ToastUtil.show(this,"看广告，免章节费用");
    }

    @Override
    public void onRechargeEntryClick(int index) {
        startActivity(R1Activity.createIntent(this, getClass().getName()));
    }

    @Override
    public void onRechargeClick(View sender) {
        reportPurchaseStats();
    }



    @Override
    public void onWatchVideoClick(View sender) {
        if (sender.getTag() instanceof Integer) {
            startChapterIDIndex=(Integer)(sender.getTag());
        }
        ChapterUnlockConfig config = AccountUtils.getChapterUnlockConfig();
        if (config == null) {
            ToastUtil.show(this, "解章节配置信息拉取失败");
        } else {
            if(config.canWatch()){
                showRewardVideo();
            }else {
                String tip= String.format(Locale.getDefault(), "亲,再过%d分钟可观看", config.getIntervalMinutes());
                ToastUtil.show(this,tip);
            }
            Map<String,Object> map=new HashMap<>(4);
            int number=config.getChapterNum();
            Chapter chapter=(chapters!=null&&startChapterIDIndex>=0&&startChapterIDIndex<chapters.size())?chapters.get(startChapterIDIndex):null;
            int consume=chapter!=null?(chapter.getCoin()*number):0;
            map.put("time",config.getVideoNum());
            map.put("number",number);
            map.put("consume",consume);
            map.put("source","穿山甲");
            UploadManager.addToDB(createStatRecord(ActionType.click,map,"看视频解锁_button"));
        }
    }



    @Override
    public void setAutoBuy(boolean isauto) {
        autoBuy = isauto;
        AnalyticsUtil.saveAutoBuy(book.getBookID(), isauto);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        chapterIdMap.clear();

    }

    /**
     * Uploads only the view's stat records whose page type matches the current mode. Any failure,
     * including a null view before the chapter list loads, is caught and printed.
     */
    private void reportPurchaseStats(){
        try {
            List<StatRecord> statRecordList = signleBuyView.getCurView().getBuyItemViewStatRecordList();
            for (StatRecord statRecord:statRecordList){
                if(statRecord.getTempPageType()==getMode()){
                    UploadManager.addToDB(statRecord);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onChapterClick(Chapter clickedChapter) {
        if(clickedChapter==null||book==null){
            return;
        }
        recordPageView();
        if(!chapterIdMap.containsKey(clickedChapter.getId())){
            AppUtils.onEvent("Read_Single_PV","文字");
            chapterIdMap.put(clickedChapter.getId(), "-");
        }
        if (clickedChapter.getCoin()<=0) {
            finishWithIndex(indexOfChapter(clickedChapter));
        } else {
            reportPurchaseStats();
            // Applies only when the book has the discount flag, its tag equals 6 and the chapter's
            // own index is within the book's free chapter count.
            if (book.hasYouHui() && (book.getBookTag() == 6 && clickedChapter.getChapterIndex() <= book.getFreeChaperNum())) {
                finishWithIndex(indexOfChapter(clickedChapter));
            } else {
                File chapterFile = new File(AnalyticsUtil.getChapterFilePath(book.getBookID(),clickedChapter.getId()));
                boolean chapterExist = chapterFile.exists() && chapterFile.isFile() && chapterFile.length() > 10;
                boolean chapterBuyed = buyedMap != null && buyedMap.containsKey(clickedChapter.getId());
                if (chapterExist||chapterBuyed) {
                    finishWithIndex(indexOfChapter(clickedChapter));
                }
            }
        }
    }


    private void finishWithIndex(final int index){
        Intent intent = new Intent();
        intent.putExtra("start_chapter_id_index", index);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Matches by id, ignoring case. A null argument, an unloaded list or an id that is not found
     * all give 0, the same as the first chapter.
     */
    private int indexOfChapter(Chapter chapter){
        int index=0;
        if (chapter==null||chapters==null) {
            return 0;
        }
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getId().equalsIgnoreCase(chapter.getId())) {
                index=i;
                break;
            }
        }
        return index;
    }



    public HashMap<String, String> getBuyedMap() {
        return buyedMap;
    }

    private void loadBuyedMap() {
        // Reads the bought map from the local file. onFinally counts this load and, if the chapter
        // list has also finished, refreshes the view.
        new LoadBuyedMapTask(this,book.getBookID(), LoadType.load_by_file){
            @Override
            protected void onSuccess(Object o) throws Exception {
                onLoaded((HashMap) o);
            }

            @Override
            protected void onLoaded(HashMap<String, String> result) throws Exception {
                super.onLoaded(result);
                buyedMap = result;
            }
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                SignleBuyActivity.this.loadCounter.incrementAndGet();
                // Refreshes only when this task completes second; if the chapter list finishes
                // later, this path does not refresh.
                if(SignleBuyActivity.this.loadCounter.get()>=2){
                    refreshBuyStatus();
                }
            }
        }.execute();
    }

    /**
     * Tells the view the bought map changed once both loads are counted, then sets the counter
     * back to 0 for later load rounds.
     */
    private void refreshBuyStatus(){
        if (signleBuyView != null) {
            if (loadCounter.get()>=2)
                signleBuyView.notifyBuyedMapChanged();
        }
        if (loadCounter.get()>=2) {
            loadCounter.set(0);
        }
    }

    @Override
    public void executeEvent(Event event) {
        super.executeEvent(event);
        if(event.getWhat()==SettingService.eventCodeE){
            postRunOnUi(new UITask(this, event) {
                @Override
                public void run() {
                    try {
                        SignleBuyActivity.this.reloadUserInfo(new String[]{"1"});
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return;
                        }
                    }
                    try {
                        Event event = (Event) getData();
                        if (event!=null&&SignleBuyActivity.this.isTopActivity(getClass().getName())) {
                            Map map = event.getExtra();
                            if (map != null && map.containsKey("_gold_")) {
                                Book book=SignleBuyActivity.this.getBook();
                                if(book!=null){
                                    Map<String, String> fromMap = book.getFromMap();
                                    String fromSource = book.getFromSource();
                                    PurchaseRecord purchaseRecord=PurchaseRecord.createByRecharge3(SignleBuyActivity.this.getBook().getBookID(),fromSource,fromMap);
                                    purchaseRecord.setGold(Integer.parseInt((String) map.get("_gold_")));
                                    purchaseRecord.setMoney(Float.parseFloat((String) map.get("_money_")));
                                    UploadManager.submit(purchaseRecord);
                                }
                            }
                        }
                        SignleBuyActivity.this.hideNavBar("executeEvent()");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected int batchBuy(int count) {
        return batchBuy(count,getCurrentIndex());
    }

    @Override
    protected int batchBuy(int c,final int cc) {
        int result=0;
        if(chapters==null||chapters.size()==0){
            result= 0;
            ToastUtil.show(this,"onLineChapterInfoList is empty");
        }else{
            if (c == 0) {
                result= 0;
                ToastUtil.show(this,"请选择章节");
            } else {
                setPayPosition(PayPosition.batch_buy);
                List<Chapter> canBuyList = new ArrayList<>();
                int goldNeed = 0;
                int len = chapters.size();
                List<Chapter> ignoreList = new ArrayList<>();
                String chapterID=chapters.get(cc).getId();
                // For example, with c = 3 and chapters from cc priced 0, 10, 10 (already bought),
                // 10 and 20, canBuyList holds the 10, 10 and 20 chapters, goldNeed is 40, and the
                // loop stops at the third paid one.
                for (int i = cc; i < len; i++) {
                    Chapter cl = chapters.get(i);
                    if (cl.getCoin() <= 0) {
                        ignoreList.add(cl);
                        continue;
                    }
                    if(BookReadingActivityNew.isInBuyHistory(cl.getId())){
                        ignoreList.add(cl);
                        continue;
                    }
                    canBuyList.add(cl);
                    goldNeed += cl.getCoin();
                    if (canBuyList.size() >= c) {
                        break;
                    }
                }
                // 评分为0时只下载免费或已购章节
                if (getBook().getBookScore() == 0) {
                    // In this branch nothing is bought: the skipped free or already bought
                    // chapters are queued for download and their count is returned.
                    if (ignoreList.size() > 0) {
                        User user = AccountUtils.getUser();
                        String userID = user != null ? user.getUserID() : "";
                        for (Chapter chapter : ignoreList) {
                            DownloadTask.addToDownload(this, null, chapter, userID, getBook());
                        }
                        ToastUtil.show(this, "已加入到下载列表!");
                    }
                    result= ignoreList.size();
                }else {
                    int outCoinNum = canBuyList.size();
                    // The price actually charged comes from calculateNeedGold, not from the raw
                    // goldNeed sum, and it is what the balance is compared with.
                    int payGold = calculateNeedGold(canBuyList, goldNeed, getBook());
                    if (outCoinNum > 0) {
                        // 免费时间
                        int userGoldNumTmp = 0;
                        int couponNumTmp = 0;
                        User user = AccountUtils.getUser();
                        if (user != null) {
                            userGoldNumTmp = (int) user.getAndroidGoldNum();
                            couponNumTmp = user.getCoupon();
                        }
                        VipInfo vipInfo = AccountUtils.getVipInfo();
                        boolean isVipFree = false;
                        // A VIP book with free VIP time left goes straight to purchase, whatever
                        // the balance.
                        if (getBook().isVip() && (vipInfo != null && vipInfo.getVipFreeTime() > 0)){
                            isVipFree = true;
                        }
                        // Balance plus coupons below the price opens the batch recharge panel,
                        // after hiding the plain recharge view if it is showing, and buys nothing.
                        if (!isVipFree && userGoldNumTmp + couponNumTmp < payGold) {
                            setNeedGold(payGold,2);
                            if(rechargeView.getVisibility()==View.VISIBLE){
                                hideRechargeView();
                            }
                            showBatchRecharge(canBuyList, goldNeed, getBook());
                            result= 0;
                        } else {
                            // Final copies let the anonymous task below capture these values.
                            final int goldNeed_f = payGold;
                            final List<Chapter> canBuyList_f = canBuyList;
                            final String chapterID_F=chapterID;
                            new BatchBuyTask(this,book,canBuyList_f,goldNeed_f){
                                @Override
                                protected void onSuccess(Object o) throws Exception {
                                    onBuyResult((Boolean)o);
                                }
                                @Override
                                protected void onPreExecute() throws Exception {
                                    super.onPreExecute();
                                    SignleBuyActivity.this.showProgressDialog("处理中...");
                                }

                                protected void onBuyResult(Boolean rs) throws Exception {
                                    super.onSuccess(rs);
                                    // On success every chapter the task bought is queued for
                                    // download. The toast says download succeeded when the task
                                    // reports all chapters free, and purchase succeeded otherwise.
                                    // The result then returns to the reader at the batch start
                                    // index cc.
                                    if (rs) {
                                        AnalyticsUtil.saveAutoBuy(SignleBuyActivity.this.book.getBookID(), SignleBuyActivity.isAutoBuy());
                                        User user = AccountUtils.getUser();
                                        String userID = user != null ? user.getUserID() : "";
                                        for (Chapter chapter : getChapters()) {
                                            DownloadTask.addToDownload(BaseApplication.getDefaultMessageSender(), null, chapter, userID, getTargetBook());
                                        }
                                        String msg = "下载成功";
                                        if (!isAllFree()) {
                                            msg = "购买成功!";
                                        }
                                    UploadManager.addToDB(SignleBuyActivity.this.newStatRecord(ActionType.purchase,null,"金币消耗").addParamForAction("gold",getCostGold()));
                                        SignleBuyActivity.this.refreshGold();
                                        SignleBuyActivity.this.hideRechargeView();
                                        ToastUtil.show(SupperApplication.getAppContext(), msg);
                                        AnalyticsUtil.saveAutoBuy(SignleBuyActivity.this.book.getBookID(), SignleBuyActivity.isAutoBuy());

                                        String autoText=isAutoBuy()?"开启":"关闭";
                                        UploadManager.addToDB(SignleBuyActivity.this.createStatRecord(ActionType.purchase,null,"自动购买_button").addParamForAction("autoBuy",autoText));
                                        UploadManager.addToDB(SignleBuyActivity.this.createStatRecord(ActionType.purchase,null,"金币消耗").addParamForAction("gold",getCostGold()));

                                        AppUtils.onEvent("Read_Single_Auto",""+autoText);
                                        AppUtils.onEvent("Read_Single_Purchase",""+getCostGold());

                                        SignleBuyActivity.this.finishPurchased(chapterID_F, cc);
                                    }
                                }
                                @Override
                                protected void onException(Exception e) throws RuntimeException {
                                    // A FatalException is treated as too little balance, and the
                                    // batch recharge panel opens with the gold amount the task
                                    // reports.
                                    if (e instanceof FatalException) {
                                        int goldNeed = getNeedGold();
                                        SignleBuyActivity.this.setNeedGold(goldNeed, 2);
                                        SignleBuyActivity.this.showBatchRecharge(getChapters(), getNeedGold(), SignleBuyActivity.this.getBook());
                                    } else {
                                        super.onException(e);
                                    }
                                }
                                @Override
                                protected void onFinally() throws RuntimeException {
                                    super.onFinally();
                                    SignleBuyActivity.this.closeProgressDialog();
                                }
                            }.execute();
                            result= outCoinNum;
                        }
                    } else {
                        result= 0;
                    }
                }

            }
        }
        return result;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public Chapter getChapter(int index) {
        return chapters.get(index);
    }

    @Override
    public Book getBook() {
        return book;
    }

    @Override
    public int getChapterCount() {
       return chapters!=null?chapters.size():0;
    }

    /**
     * 创建统计记录
     */
    public StatRecord createStatRecord(ActionType at, Object map,String target){
        StatRecord statRecord= StatRecord.getNewInstance();
        statRecord.setPage(AppPage.signle_buy.name());
        statRecord.setParentPage(getParentPage());
        statRecord.addParamForPage(getStatParams());
        if(map!=null){
            statRecord.setActionParams(GsonUtil.getGson().toJson(map));
        }
        statRecord.setAction(at.name());
        statRecord.setTarget(target);
        return statRecord;
    }

    @Override
    public Map<String,Object> getStatParams(){
        Map<String,Object> map=new HashMap<>();
        if(book!=null){
            map.put("book_id",book.getBookID());
        }
        // The type label follows the mode: 2 is the video unlock label, and any other mode is
        // single chapter purchase.
        map.put("type",getMode()==2?"看视频解锁章节":"单章购买");
        return map;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        hideNavBar("onRestart()");
    }

    /**
     * Sets hide-navigation flags on the decor view. On API 19 and up it also copies them into the
     * window layout params, and it uses sticky immersive mode so the bar hides again after a
     * swipe. A failure while setting the flags leaves code at 0 and skips the copy.
     */
    protected  void hideNavBar(String from){
        int code=0;
        try{
            Logger.e(tag,"hideNavBySelf(),from="+from);
            if (Build.VERSION.SDK_INT >= 19){
                code=View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }else {
                code=View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            getWindow().getDecorView().setSystemUiVisibility(code);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 19 && code!=0) {
            Window _window = getWindow();
            WindowManager.LayoutParams params = _window.getAttributes();
            params.systemUiVisibility=code;
            _window.setAttributes(params);
        }
    }

    private void recordPageView() {
        UploadManager.addToDB(createStatRecord(ActionType.view,null,"页面"));
    }

    @Override
    protected void onUserInfoUpdated() {
        super.onUserInfoUpdated();
        User user = AccountUtils.getUser();
        if (user != null && signleBuyView != null) {
            signleBuyView.updateGoldNumberForBuyView((int) user.getAndroidGoldNum(),user.getCoupon());
        }
        updateBuyView();

    }

    @Override
    protected int handOnRecDialogClose(String from) {
        hideRechargeView();
        User user=AccountUtils.getUser();
        if(user!=null){
            new RecDialogTask(this,user.getUserID(),"SignleBuyActivity->handOnRecDialogClose("+from+")"){
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    SignleBuyActivity.this.showProgressDialog("");
                }
                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    SignleBuyActivity.this.closeProgressDialog();
                    if(SignleBuyActivity.this.lastBatchInfo!=null){
                        SignleBuyActivity.this.batchBuy(SignleBuyActivity.this.lastBatchInfo.getCount(), SignleBuyActivity.this.lastBatchInfo.getStartIndex());
                    }
                }
            }.prepare().execute();
        }
        return 1;
    }

    /**
     * Does nothing if the ad already exists. It needs an unlock-video ad slot from the account's
     * ad placements and an AdManager handle, and shows a toast and stops if either is missing.
     * With autoLoad it starts playback right after the listener is attached.
     */
    private void initRewardVideo(boolean autoLoad) {
        if(rewardVideoAd==null){
            AdItem mPosId = getRewardAdPos();
            if (mPosId==null) {
                ToastUtil.show(this, "视频配置信息加载失败");
                return;
            }

            Map<String,Object> map= AdParams.getBaseParams();
            map.put("videoSource",3);
            User user=AccountUtils.getUser();
            if(user!=null){
                map.put("userID",user.getUserID());
            }
            rewardVideoAd= AdManager.loadAdWithParams(this,mPosId.getAppId(), mPosId.getAdId(),map,null);
            if (rewardVideoAd == null) {
                // 没有可用的广告平台
                ToastUtil.show(this, "视频加载失败，请稍后再试！");
                return;
            }
            rewardVideoAd.setListener(new AdDetailListener() {
                public void onLoadStart() {
                    SignleBuyActivity.this.showProgressDialog("");
                }

                @Override
                public void onResult(boolean suc, int msgCode, String msg) {
                    if (!suc) {
                        ToastUtil.show(SignleBuyActivity.this.getApplicationContext(),"视频加载失败，请稍后再试！");
                    }
                    SignleBuyActivity.this.closeProgressDialog();
                    Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "suc=" + suc + ", msgCode=" + msgCode + ", msg=" + msg);
                }

                @Override
                public void onClose() {
                    Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "onVideoComplete");

                }

                @Override
                public void onShow() {
                    Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "onShow");
                }

                @Override
                public void onFinish(boolean verify, int amount, String name) {
                    ChapterUnlockConfig chapterUnlockConfig = AccountUtils.getChapterUnlockConfig();
                    String uuid = rewardUuidQueue.peek();
                    if (verify) {
                        unlockChapterByVideo(chapterUnlockConfig, uuid);
                    } else {
                        ToastUtil.show(SignleBuyActivity.this, "解锁失败，错误009");
                    }

                    if (chapterUnlockConfig == null) {
                        resetVideoData();
                    } else {
                        chapterUnlockConfig.setNearWatchTime(System.currentTimeMillis());
                        if (chapterUnlockConfig.isResetData()) {
                            resetVideoData();
                        } else {
                            AccountUtils.saveChapterUnlockConfig(chapterUnlockConfig);
                        }

                    }
                    Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "onRewardVerify:verify=" + verify + ",amount=" + amount + ",name=" + name);
                }

                @Override
                public void onAdLoaded(Object o) {
                    Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "onAdPresent");

                }

                @Override
                public void onAdFailed(String msg) {
                    Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "onAdFailed");
                    // Removing the uuid here and in onAdClosed lets loadRewardVideo start a new
                    // video.
                    rewardUuidQueue.poll();
                }


                @Override
                public void onAdClicked(Object o) {
                    Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "onAdClick");
                }

                @Override
                public void onAdClosed() {
                    rewardUuidQueue.poll();

                }
            });
            if(autoLoad){
                loadRewardVideo();
            }

        }


    }


    /**
     * Follows account ad placements to the unlock-chapter video slot and then its ad item. It
     * returns null, after logging, if any link in that chain is missing.
     */
    private AdItem getRewardAdPos(){
        AdItem advPos = null;
        AdPlacements result1 = AccountUtils.getAdPlacements();
        if (result1 == null) {
            Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "initTTRewardVideoAd(),AdvPosResult is null");
        } else {
            AdSlot2 advPosLst = result1.getUnlockChapterVideo();
            if (advPosLst == null) {
                Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "initTTRewardVideoAd(),advPosLst is null");
            } else {
                advPos = advPosLst.getAdTt();
                if (advPos == null) {
                    Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "initTTRewardVideoAd(),advPos is null");
                }
            }
        }
        return advPos;
    }




    private void loadRewardVideo() {
        if (rewardVideoAd == null) {
            Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "loadWatchRewardVideoAd mRewardVideoManager is null");
            return;
        }
        String uuid=UUID.randomUUID().toString();
        // The check comes after the uuid is made, so a refused request discards it. The queue must
        // be empty, meaning no video is playing.
        if(rewardUuidQueue.size()>=1){
            ToastUtil.show(this,"不能重复播放广告");
            return;
        }
        rewardUuidQueue.offer(uuid);
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        // The uuid is given to the ad handle through its restoreState bundle.
        rewardVideoAd.restoreState(bundle);
        rewardVideoAd.show2();
    }

    /**
     * The first request creates the ad and plays it through initRewardVideo(true); later requests
     * reuse it.
     */
    private void showRewardVideo() {
        if (rewardVideoAd != null) {
            loadRewardVideo();
        } else {
            initRewardVideo(true);
            Logger.e("LOG_WATCH_REWARD_VIDEO_SIGN_BUG", "showTTRewardVideoAd fail showRewardVideoAd");
        }
    }

    /**
     * Needs a config with a positive chapter count, a chosen start index, the book and a loaded
     * chapter list, and otherwise shows a toast or log and stops. It collects up to getChapterNum
     * paid chapters not in the buy history from the start index, and sends them with the video
     * uuid to UnlockChaptersTask.
     */
    private void unlockChapterByVideo(ChapterUnlockConfig unlockConfig, String uuid) {
        Logger.e(tag, "watchVideoUnlockChapter start");
        if (unlockConfig == null) {
            ToastUtil.show(this, "解章节配置信息拉取失败");
            return;
        }
        if (startChapterIDIndex == initialIndex) {
            Logger.e(tag, "startUnlockChapterIndex == -1");
            return;
        }
        if (book == null) {
            Logger.e(tag, "currentBook is null");
            return;
        } else if (chapters == null || chapters.size() == 0) {
            ToastUtil.show(this, "onLineChapterInfoList is empty");
            return;
        } else {
            if (unlockConfig.getChapterNum() <= 0) {
                ToastUtil.show(this, "章节数为零");
                return;
            }
            int cnt = chapters.size();
            List<String> chapterIdLst = new ArrayList<>();

            for (int chapterIdx = startChapterIDIndex; chapterIdx < cnt; chapterIdx++) {
                Chapter chapter = chapters.get(chapterIdx);
                if (chapter.getCoin() <= 0) {
                    continue;
                }
                if (BookReadingActivityNew.isInBuyHistory(chapter.getId())) {
                    continue;
                }
                chapterIdLst.add(chapter.getId());
                if (chapterIdLst.size() >= unlockConfig.getChapterNum()) {
                    break;
                }
            }
            new UnlockChaptersTask(this, book.getBookID(), uuid, chapterIdLst) {

                @Override
                protected void onSuccess(Object o) throws Exception {
                    onUnlockResult((Boolean) o);
                }

                protected void onUnlockResult(Boolean ret) throws Exception {
                    super.onSuccess(ret);
                    // On success it reports the unlocked count from the task and returns the start
                    // index to the caller through finishWithResult.
                    if (ret != null && ret) {
                        int unlockedNum = getUnlockedCount();
                        String tip = String.format(Locale.getDefault(), "恭喜您解锁了%d章小说，继续阅读吧！", unlockedNum);
                        SignleBuyActivity.this.finishWithResult(getFirstChapterId(), SignleBuyActivity.this.startChapterIDIndex, tip);
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    // Clears the start index whatever the outcome, so a later video needs a fresh
                    // button click to choose chapters.
                    SignleBuyActivity.this.startChapterIDIndex = -1;
                }
            }.execute();
            // This runs as soon as the task starts, not after it succeeds, so each verified video
            // lowers the remaining count by one.
            unlockConfig.setVideoNum(unlockConfig.getVideoNum() - 1);
        }

    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public int getWatchVideoCount() {
        return watchVideoCount;
    }


    /**
     * Video mode needs a config that allows watching now, a positive unlock chapter count, a
     * positive remaining video count and an available reward ad slot. Missing any of these keeps
     * mode 1.
     */
    private void decideMode(){
        int newMode=1;
        ChapterUnlockConfig config= AccountUtils.getChapterUnlockConfig();
        if(config!=null&&config.canWatch()&&(config.getChapterNum())>0){
            watchVideoCount=config.getVideoNum();
            if(watchVideoCount>0){
               if(getRewardAdPos()!=null){
                   newMode=2;
               }
            }
        }
        setMode(newMode);
    }

    public void updateBuyView(){
        // Errors from the view's refresh are caught and printed, so a user info update cannot
        // crash the activity.
        if (signleBuyView != null) {
            try {
                signleBuyView.notifyBuyedMapChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void resetVideoData(){
        // Runs ResetVideoTask when the unlock config is missing or asks for a reset after a video
        // finishes.
        new ResetVideoTask(this){

        }.execute();
    }
}
