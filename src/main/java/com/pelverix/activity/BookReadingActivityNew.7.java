package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.CoinFetchInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.AnalyticsUtil;
import com.pelverix.util.AnimationUtil;
import com.pelverix.util.SearchModel;
import com.pelverix.util.SpeechSynthesizer;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdvertListener;
import dialog.DialogUtil;
import reader.page.ActivityCallback;
import reader.page.PageItem;
import enums.BookStatus;
import tracking.ActionType;
import tracking.StatRecord;
import app.data.model.UploadManager;
import common.DateUtil2;
import utils.MathUtil;
import common.StringUtil;
import common.ToastUtil;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

/**
 * 书籍阅读器
 */
public class BookReadingActivityNew extends R2cActivity
		implements View.OnClickListener,View.OnTouchListener,AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ActivityCallback,NoteHandler,ReaderListener {

    @InjectView(R.id.act_book_reading_layout)
	private volatile SimpleReaderView readerView;


    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar styleDaySeekBar;

    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduceView;

    @InjectView(R.id.layout_reader_progress_seekbar_day)
    SeekBar progressDaySeekBar;

    @InjectView(R.id.layout_reader_progress_seekbar_night)
    SeekBar nightProgressSeekBar;

    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton;

    @InjectView(R.id.layout_reader_bottom_menu_night_iv)
    ImageView nightIcon;

    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView nightTextView;

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    TextView infoTextView;

    @InjectView(R.id.act_book_reading_rd_close)
    View closeButton;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertImage;

    @InjectView(R.id.layout_reader_yuyin_timer_radio_group)
    RadioGroup timerRadioGroup;

    @InjectView(R.id.layout_reader_yuyin_time_60)
    RadioButton yuyinTime60Radio;

    @InjectView(R.id.layout_reader_yuyin_time_90)
    RadioButton time90Button;

    @InjectView(R.id.layout_reader_yuyin_page_next)
    ImageView pageNextButton;

    @InjectView(R.id.layout_reader_yuyin_page_pre)
    ImageView pagePreButton;

    @InjectView(R.id.layout_reader_yuyin_page_play_or_pause)
    ImageView playPauseButton;

    @InjectView(R.id.layout_reader_bottom_menu_root)
    ViewGroup bottomMenuRoot;

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoading;


    public final static EventType logger = new EventType(BookReadingActivityNew.class.getName());

	private volatile SpeechSynthesizer speechSynthesizer;


    private volatile BookStatus bookState;

    String chapterTitle;

    private final AtomicBoolean exitPending;

    private class AdEventReceiver implements AdvertListener
    {

        @Override
        public void onAdClosed()
        {

        }

        @Override
        public void onAdShow(Object data)
        {

        }

        @Override
        public void onAdError(String errorMsg)
        {

        }

        /**
         * Of all the ad callbacks, only a click is reported, as a chapter content click.
         */
        @Override
        public void onAdClick(Object data)
        {
            reportChapterContentClick();
        }
    }

    private class AdEventLoader implements AdvertListener
    {

        @Override
        public void onAdClosed()
        {

        }

        @Override
        public void onAdShow(Object data)
        {

        }

        @Override
        public void onAdError(String errorMsg)
        {

        }

        /**
         * Only a click is reported here, as a chapter end click.
         */
        @Override
        public void onAdClick(Object data)
        {

            reportChapterEndClick();
        }
    }

    private class AdClickForwarder implements AdvertListener
    {

        @Override
        public void onAdClosed()
        {

        }

        @Override
        public void onAdShow(Object data)
        {

        }

        @Override
        public void onAdError(String errorMsg)
        {

        }

        /**
         * Only a click is forwarded, passing the ad data on to the interstitial report.
         */
        @Override
        public void onAdClick(Object data)
        {
            reportInterstitialClick(data);
        }
    }

    private static class ReadingPosition implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private int startChapter,endChapter,startOffset,endOffset;
        private int wordCount;

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        /**
         * Starts unselected as 0 until setSelected is called.
         */
        private int selected=0;

        public ReadingPosition(int startChapter, int endChapter, int startOffset, int endOffset, int wordCount) {
            this.startChapter = startChapter;
            this.endChapter = endChapter;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.wordCount = wordCount;
        }

        /**
         * Returns the start chapter value despite the page name. getEndPage likewise returns the
         * end chapter.
         */
        public int getStartPage() {
            return startChapter;
        }

        public int getEndPage() {
            return endChapter;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }

        public int getWordCount() {
            return wordCount;
        }
    }

    public static class SearchResultHandler extends Handler
    {
        /**
         * A weak reference, so a pending message does not keep the adapter alive. Messages are
         * ignored after it is collected or if it was null from the start.
         */
        private WeakReference<GlobalSearchAdapter> adapterRef=null;

        public SearchResultHandler(GlobalSearchAdapter adapter)
        {
            if(adapter!=null)
                this.adapterRef=new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if(adapterRef==null||adapterRef.get()==null)
                return;

            GlobalSearchAdapter adapter=adapterRef.get();

            // Only this code is handled, and msg.obj must then be a SearchResultItem.
            if(msg.what==1380095568)
            {
                SearchModel.SearchResultItem item= (SearchModel.SearchResultItem)msg.obj;
                adapter.addItem(item,null);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if(Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
                // Reads the battery level extra from the sticky battery broadcast and passes it to
                // the battery view.
                int level=intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }
    }

    private void setAudioMenuVisible(boolean keepAudioState,int status)
    {
        int vis=View.GONE;
        // Status 0 toggles, -1 hides and 1 shows. Any other value hides the menu, because vis
        // starts as GONE.
        if(status==0)
        {
            vis= yuyinMenuRoot.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        }else
        if(status==-1)
        {
            vis=View.GONE;
        }else
        if(status==1)
        {
            vis=View.VISIBLE;
        }
        yuyinMenuRoot.setVisibility(vis);
        if(yuyinMenuRoot.getVisibility()==View.VISIBLE)
        {
            loadSpeakers();
            if(speechSynthesizer!=null&&speechSynthesizer.isSpeaking())
            {
                playPauseButton.setImageResource(R.drawable.yunyin_pause);
            }else {
                playPauseButton.setImageResource(R.drawable.yunyin_play);
            }

            int col=getResources().getColor(R.color.col_353C46);
            if(ReadStyle.isNightStyle())
            {
                col=getResources().getColor(R.color.ls_b_r_img_col_night);
            }
            playPauseButton.setColorFilter(col);
            pagePreButton.setColorFilter(col);
            pageNextButton.setColorFilter(col);

            timerRadioGroup.setOnCheckedChangeListener(this);
        }

        updateProgressSeekBarVisibility();

        // With keepAudioState, speakers are loaded even though the menu is hidden.
        if(yuyinMenuRoot.getVisibility()!=View.VISIBLE&&keepAudioState)
        {
            loadSpeakers();
        }
    }

    private void handleBack()
    {

        setResult(RESULT_OK);

        // The synthesizer is released and cleared before any exit path, including the dialog path
        // that may stay open.
        if(speechSynthesizer!=null)
        {
            speechSynthesizer.release();
            speechSynthesizer=null;
        }

        Book book=getCurrentBook();
        // Only an online book that is not on the shelf gets the shelf prompt. Every other book
        // finishes directly.
        if(book!=null&&book.getBookType()== Book.BookType.ONLINE&&bookState==BookStatus.unexists)
        {
            if(!exitPending.get()) {
                finish();
            }
            else
            {
                // If there is any purchase history, the book is added to the shelf without asking.
                // Otherwise the user is asked first.
                int buyHistrySize=getBuyHistory().size();
                if(buyHistrySize>0)
                {
                    addToBookshelf(true);
                }else {
                    SupperActivity.showConfirmDialog(BookReadingActivityNew.this, "提示", "喜欢本书就放入书架吧！", null, new DialogUtil.DialogResultListener() {
                        @Override
                        public void onOK(Bundle data) {
                            StatRecord record=buildEvent(ActionType.click,null,"加入书架_button");
                            try
                            {
                                // The current page info may be missing. The lookup is guarded so
                                // the event is still stored without chapter_id.
                                record.addParamForAction("chapter_id",readerView.getCurPageInfo().getChapterId());
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            UploadManager.addToDB(record);
                            addToBookshelf(true);
                        }

                        @Override
                        public void onCancel(Bundle data) {
                            exitWithoutAdding();
                        }
                    });
                    // A view event is recorded when the dialog is shown; the OK handler records a
                    // separate click event.
                    StatRecord record=buildEvent(ActionType.view,null,"加入书架_button");
                    try
                    {
                        record.addParamForAction("chapter_id",readerView.getCurPageInfo().getChapterId());
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    UploadManager.addToDB(record);
                }
            }
        }
        else
            finish();
    }

    private void updateNightModeView()
    {
        boolean isNightMode=isNightMode();
        nightIcon.setSelected(isNightMode);

        // The label names the mode a tap switches to: "日间" while night mode is on.
        if(nightIcon.isSelected())
        {
            nightTextView.setText("日间");
        }else
        {
            nightTextView.setText("夜间");
        }

        // Exactly one of the day and night progress bars is visible at a time.
        if(isNightMode)
        {
            progressDaySeekBar.setVisibility(View.GONE);
            nightProgressSeekBar.setVisibility(View.VISIBLE);
        }else {
            progressDaySeekBar.setVisibility(View.VISIBLE);
            nightProgressSeekBar.setVisibility(View.GONE);
        }

    }

    private void updateStyleSeekBarVisibility()
    {
        boolean isNightMode=isNightMode();

        if(isNightMode)
        {
            styleDaySeekBar.setVisibility(View.GONE);
            styleNightSeekBar.setVisibility(View.VISIBLE);
        }else
        {
            styleDaySeekBar.setVisibility(View.VISIBLE);
            styleNightSeekBar.setVisibility(View.GONE);
        }
    }

    private void updateProgressSeekBarVisibility()
    {
        boolean isNightMode=isNightMode();

        if(isNightMode)
        {
            yuyinDaySeekBar.setVisibility(View.GONE);
            yuyinNightSeekBar.setVisibility(View.VISIBLE);
        }else
        {
            yuyinDaySeekBar.setVisibility(View.VISIBLE);
            yuyinNightSeekBar.setVisibility(View.GONE);
        }
    }

    private void setBottomMargin(int bottom)
    {
        // Negative margins are clamped to 0. A margin above half the known screen height is
        // replaced by 50. When the height is unknown (0 or less), only the negative clamp applies.
        if(bottom<0)
        {
            bottom=0;
        }
        int screenHeight= SupperApplication.getScreenHeight();
        if(screenHeight>0)
        {
            if(bottom>screenHeight/2)
                bottom=50;
        }

        View view=bottomMenuRoot;
        if(view!=null) {

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (rlp != null) {
                rlp.setMargins(0, bottom, 0, 0);
                view.setLayoutParams(rlp);
            }
        }

    }


    private void decreaseFontSize()
    {
        boolean forceMode=false;
        int originFontSize=currentStyle.getFontSize();
        int targetFontSize=originFontSize;

        // 30 is the hard floor. At or below it the reduce button is disabled and the size is not
        // changed.
        if(originFontSize<=30)
        {
            ToastUtil.show(BookReadingActivityNew.this, "已经是最小字体");
            fontSizeReduceView.setEnabled(false);
        }else
        {
            // Re-enables the opposite button, which may have been disabled at the other limit.
            fontSizePlusView.setEnabled(true);
            targetFontSize=originFontSize-ReadStyle.FONT_SIZE_STEP;
            // A step that would go below 30 is clamped to 30, so the floor is always reachable
            // exactly.
            targetFontSize=targetFontSize>=30?targetFontSize:30;

            currentStyle.setFontSize(targetFontSize);
            forceMode=true;

            refreshIfNeeded(forceMode);

        }
    }

    private void increaseFontSize()
    {
        boolean forceMode=false;
        int originFontSize=currentStyle.getFontSize();
        int targetFontSize=originFontSize;
        if(originFontSize>=ReadStyle.MAX_FONT_SIZE)
        {
            ToastUtil.show(BookReadingActivityNew.this, "已经是最大字体");
            fontSizePlusView.setEnabled(false);
        }else
        {
            fontSizeReduceView.setEnabled(true);
            targetFontSize=originFontSize+ReadStyle.FONT_SIZE_STEP;
            // A step past MAX_FONT_SIZE is clamped to the maximum.
            targetFontSize=targetFontSize<=ReadStyle.MAX_FONT_SIZE?targetFontSize:ReadStyle.MAX_FONT_SIZE;
            currentStyle.setFontSize(targetFontSize);
            forceMode=true;

            refreshIfNeeded(forceMode);
        }
    }

    private void refreshIfNeeded(boolean need)
    {
        if(need)
        {
            reloadPage(true);
        }
    }

    private void reloadPage(boolean forceMd)
    {
        // Both font buttons stay disabled while the page is rebuilt, so taps cannot queue
        // overlapping reloads. The finally block re-enables them even if loading fails.
        setFontButtonsEnabled(false);
        try {
            readerView.getHelper().applyStyle(currentStyle);
            updateBackground();
            loadCurrentPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try block, so page info is still reloaded when applying the style or loading
        // the page throws.
        try
        {
            readerView.loadCurPageInfo(forceMd);
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            setFontButtonsEnabled(true);
        }
    }

    private void setFontButtonsEnabled(boolean enabled)
    {
        fontSizeReduceView.setClickable(enabled);
        fontSizePlusView.setClickable(enabled);

        fontSizeReduceView.setEnabled(enabled);
        fontSizePlusView.setEnabled(enabled);
    }



    @Override
	public void executeMessage(Message msg)
	{
		super.executeMessage(msg);

        // Drops any queued copies of the same code so each one is handled once per delivery.
        this.removeMessage(msg.what);

        if (msg.what == -408) {
            refreshBaiduBanner();
        }else
        if(msg.what==-407)
        {
            changeBannerView();
        }else
        if(msg.what==-1409)
        {
            changeTtBannerView("executeMessage()");
        }else
        if(msg.what==-1205)
        {
            changeSelfBannerView();
        }
        else
        if(msg.what==-3)
        {
            PageInfo pi=readerView.getCurPageInfo();
            if(pi!=null&&pi.getChapterInfo()!=null) {
                updateReadProgress(pi, "2");
            }
        }
        else
            if(msg.what==-4)
            {
                initBannerState();
            }
            else
            if(msg.what==-13)
            {
                hideNavigation("executeMessage()");
            }
            else
                if(msg.what==-2)
                {
                    removeMessage(msg.what);
                }
                else
                if(msg.what== SettingService.eventCodeZ)
                {
                    AnimationUtil.showAnimated(chapterLayoutView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            chapterLayoutView.setVisibility(View.VISIBLE);
                            // The chapter banner hides itself 1.5 s after it finishes showing.
                            sendEmptyMessageDelayed(SettingService.eventCodeY,1500L);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    },1000L);
                }else
                if(msg.what==SettingService.eventCodeY)
                {
                    AnimationUtil.hideAnimated(chapterLayoutView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            chapterLayoutView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    },1000L);
                }else
                if(msg.what==SettingService.eventCodeX)
                {
                    RadioButton radioButton=radioForMinutes(msg.arg1);
                    if(radioButton!=null)
                    {
                        radioButton.setText(msg.obj.toString());
                    }
                }else
                if(msg.what==SettingService.eventCodeA)
                {
                    // Restores the timer label to the plain minutes text. If a synthesizer exists,
                    // the reader is reset as well.
                    RadioButton radioButton=radioForMinutes(msg.arg1);
                    if(radioButton!=null)
                    {
                        radioButton.setText(msg.arg1+"分钟");
                    }
                    if(speechSynthesizer!=null)
                    {
                        resetReader();
                    }
                }else
                if(msg.what==SettingService.eventCodeB)
                    {
                        setLoadingVisible(false,"WHAT_CLOSE_DIALOG");
                    }else
                        if(!screenOn.get()) {
                            removeMessage(SettingService.eventCodeV);
                        }
                        else
                            if(msg.what==SettingService.eventCodeV)
                        {
                            String timeStr = DateUtil2.formatDate(System.currentTimeMillis(), "HH:mm");
                            clockText.setText(timeStr);
                            this.removeMessage(SettingService.eventCodeV);
                            // The clock refreshes every 45 seconds only while the screen stays on.
                            // The pending copy is removed first so only one tick stays queued.
                            this.sendEmptyMessageDelayed(SettingService.eventCodeV, 1000L * 45);
                        }
                        else
                                if(msg.what==SettingService.eventCodeW)
                                {
                                    // Warns only when a synthesizer exists but its service never
                                    // became ready.
                                    if(speechSynthesizer!=null&&!speechSynthesizer.isServiceReady())
                                    {
                                        ToastUtil.show(BookReadingActivityNew.this,"讯飞语音服务启动失败！请手动打开讯飞语音App",Toast.LENGTH_LONG);
                                    }
                                }
	}

    private void loadCurrentPage()
    {

        try {

            initBannerState();
            Book book = getCurrentBook();
            ReadRecord readRecord = readerView.getCurrentReaderRecord();

            // With no read record, a view event for the first chapter is logged and the rest of
            // the page setup is skipped.
            if (readRecord == null) {
                try {
                    addChapterRecord(readerView.getHelper().getChapterId(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    int chapterIndex = readRecord.getChapterIndex();
                    // A negative chapter index is written back as 0, so the title lookup and later
                    // reads use the first chapter.
                    if (chapterIndex < 0) {
                        readRecord.setChapterIndex(0);
                        chapterIndex = 0;
                    }
                    String chapterName = chapterList.get(readRecord.getChapterIndex()).getTitle();
                    // Trims the title and strips CR and LF only when it has visible text. A blank
                    // or null title is passed through unchanged.
                    if (chapterName != null && chapterName.trim().length() > 0) {
                        chapterName = chapterName.trim();
                        chapterName = chapterName.replace("\r", "");
                        chapterName = chapterName.replace("\n", "");
                    }
                    chapterTitleView.setText(chapterName);

                    if (book.getBookType() == Book.BookType.ONLINE) {
                        String chapterID = readerView.getHelper().getChapterId(chapterIndex);
                        if (!StringUtil.isEmpty(chapterID)) {
                            // Logs a chapter view only when the chapter changes, so turning pages
                            // within one chapter adds no duplicate events.
                            if (!chapterID.equals(this.currentChapterId)) {
                                addChapterRecord(chapterID);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                showOrHideAdvert2();

                PageInfo curPageInfo = readerView.getCurPageInfo();

                // Ad pages hide the banner and report an interstitial view. A failed report does
                // not stop the remaining checks.
                if (curPageInfo != null && curPageInfo.isAdvertPage()) {
                    setBannerVisibility(-1);
                    try {
                        reportInterstitialView(curPageInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (curPageInfo != null && curPageInfo.isChapterEnd()) {
                    reportChapterEndView();
                }

                if (curPageInfo != null) {
                    AdInfo adInfo = curPageInfo.getAdInfo();
                    if (adInfo != null && adInfo.getSize() != null) {
                        reportChapterContentView();
                    }
                }

                // Starts the 45-second clock refresh cycle.
                sendEmptyMessageDelayed(SettingService.eventCodeV, 45000L);

                // Passing null makes updateReadProgress use the current page info with trigger
                // "1", which allows one delayed retry.
                updateReadProgress((PageInfo) null, "1");
                onPageEnd();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void addChapterRecord(String chapterID)
    {
        if(readerView!=null)
        {
            StatRecord chapterRecord=buildEvent(ActionType.view,null,"章节_content");
            try
            {
                chapterRecord.addParamForAction("chapter_id",chapterID);
                PageInfo curPI=readerView.getCurPageInfo();
                if(curPI!=null)
                {
                    Chapter chapter=curPI.getChapter();
                    boolean showAdv = needShowAdvert();
                    boolean openAdv = AnalyticsUtil.isAdvertOpen(getCurrentBook().getBookID());
                    String typeMsg="showAdv="+showAdv+",openAdv="+openAdv;

                    String advType="none";
                    // The type is the free-with-ads label only when ads are both needed and open
                    // for this book. Otherwise it comes from the coin fetch description.
                    if (showAdv && openAdv) {
                        advType="看广告免费读";
                        chapterRecord.addParamForAction("type",advType);
                    }
                    else {
                        CoinFetchInfo coinFetchInfo = getCoinFetchInfo(chapter, chapter.getCoin(), getCurrentBook());
                        advType=coinFetchInfo.getFetchDesc();
                        chapterRecord.addParamForAction("type", coinFetchInfo.getFetchDesc());
                    }
                    Logger.e("BookReadingActivityNew","msg="+typeMsg+",type="+advType);
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            // The record is stored and the chapter id remembered even if adding the parameters
            // threw.
            UploadManager.addToDB(chapterRecord);
            this.currentChapterId=chapterID;
        }
    }


    /**
     * Uses the same type rule as addChapterRecord without recording an event. Returns "none" when
     * there is no page or the lookup fails.
     */
    private String getAdvTypeText()
    {
        String advType="none";
        if(readerView!=null&&readerView.getCurPageInfo()!=null)
        {
            try
            {
                PageInfo curPI=readerView.getCurPageInfo();
                if(curPI!=null)
                {
                    Chapter chapter=curPI.getChapter();
                    boolean showAdv = needShowAdvert();
                    boolean openAdv = AnalyticsUtil.isAdvertOpen(getCurrentBook().getBookID());
                    String typeMsg="showAdv="+showAdv+",openAdv="+openAdv;

                    if (showAdv && openAdv) {
                        advType="看广告免费读";
                    }
                    else {
                        CoinFetchInfo coinFetchInfo = getCoinFetchInfo(chapter, chapter.getCoin(), getCurrentBook());
                        advType=coinFetchInfo.getFetchDesc();
                    }
                    Logger.e("BookReadingActivityNew","TYPE_TEXT(),msg="+typeMsg+",type="+advType);
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return advType;
    }

    private void updateReadProgress(PageInfo nextPageInfo,String triggerMode)
    {

        ReadRecord currentReaderRecord=readerView.getCurrentReaderRecord();
        if(currentReaderRecord!=null) {


            try
            {

                if(nextPageInfo==null)
                {
                    nextPageInfo=readerView.getCurPageInfo();
                }

                int allChapterSize = chapterList.size();

                int oldChapterIndex = currentReaderRecord.getChapterIndex();
                int newChapterIndex = (nextPageInfo != null && nextPageInfo.getChapterInfo() != null) ? nextPageInfo.getChapterInfo().getChapterIndex() : oldChapterIndex;

                // Each chapter owns an equal share of the whole book, whatever its length. With 10
                // chapters and newChapterIndex 3 the share runs from 30.0 to 40.0, so chapterPer
                // is 10.0.
                double chapterStartPer=100.0*(newChapterIndex)/allChapterSize;
                double chapterEndPer=100.0*(newChapterIndex+1)/allChapterSize;

                double chapterPer=chapterEndPer-chapterStartPer;

                ArrayList<PageItem> pageItems = readerView.getHelper().getPageItems(newChapterIndex);



                // Negative end indexes are raised to 0. A 0 from the helper is then replaced by
                // the current page's end index.
                int tmpEndShowableIndex = Math.max(readerView.getHelper().getEndShowableIndex(), 0);
                PageInfo pi = nextPageInfo;
                if (pi != null && pi.getChapterInfo()!=null) {
                    tmpEndShowableIndex = Math.max(pi.getChapterInfo().getEndShowableIndex(), 0);

                    Logger.e(tag,"proStr="+""+",tmpEndShowableIndex(1)="+tmpEndShowableIndex);
                }else
                {
                    if(tmpEndShowableIndex==0)
                    {
                        tmpEndShowableIndex=readerView.getHelper().getCurrentPage().getEndIndex();
                    }

                    Logger.e(tag,"proStr="+""+",tmpEndShowableIndex(2)="+tmpEndShowableIndex);

                    // Only a "1" call with no chapter info schedules a retry through -3. The -3
                    // handler calls back with "2" and only when chapter info exists, so retries do
                    // not repeat.
                    if("1".equals(triggerMode))
                    {
                        sendEmptyMessageDelayed(-3, 500L);
                    }
                }

                int curPage=0;
                int totalPage=0;
                int index=0;
                // Sums the content lengths of every page item in the chapter. curPage is set only
                // at the item whose index equals tmpEndShowableIndex; otherwise it stays 0.
                for (PageItem pi2 : pageItems) {
                    int ppLen=pi2.getContent().length();
                    totalPage+=ppLen;

                    if (index == tmpEndShowableIndex) {
                        curPage = totalPage + ppLen;
                    }

                    index++;
                }


                // No item matched the end index, so the chapter counts as fully read (100
                // percent).
                if (curPage == 0) {
                    curPage = totalPage;
                }

                // The chapter's share scaled by the fraction read. At 30.0 to 40.0 with
                // curPage/totalPage of 1/2, per is 5.0 and the overall progress becomes 35.0.
                double per=chapterPer*curPage/totalPage;

                // With no page items, totalPage is 0 and the float division gives NaN. The int
                // cast turns that into 0 percent.
                int curProgressOfChapter = (int)(100.0f * curPage / totalPage);

                curProgressOfChapter = Math.min(curProgressOfChapter, 100);

                // A pending value other than -1 overrides the computed chapter percentage. It is
                // cleared back to -1 after the seek bars are set, so it applies only once.
                int lastProgress = pendingPage.get();
                if (lastProgress!=-1) {
                    curProgressOfChapter = lastProgress;
                }else
                {
                    if(currentChapterIndex!=newChapterIndex)
                    {
                        if(currentChapterIndex!=-1)
                        {
                            if(newChapterIndex>currentChapterIndex) {

                            }
                        }
                    }
                }

                progressDaySeekBar.setProgress(curProgressOfChapter);
                nightProgressSeekBar.setProgress(curProgressOfChapter);
                progressIndexText.setText(curProgressOfChapter + "%");
                pendingPage.set(-1);

                Float progress = MathUtil.formatNumber(Math.min(chapterStartPer+per,100.0));
                String proStr = progress.toString();
                Logger.e(tag,"proStr="+proStr+",pb="+progressDaySeekBar.getProgress()+",curProgressOfChapter="+curProgressOfChapter+",oldChapterIndex="+currentChapterIndex+",newChapterIndex="+newChapterIndex+",curPage="+curPage+",totalPage="+totalPage);
                currentChapterIndex=newChapterIndex;


                // When no page info could be found, the stored record's progress is shown instead.
                // The in-memory record is then left unchanged.
                if (nextPageInfo != null) {
                    globalProgressText.setText(formatPercent(proStr) + "%");
                    currentReaderRecord.setProgress(progress.floatValue());// 阅读进度
                    currentReaderRecord.setChapterProgress((float) curProgressOfChapter);
                } else {
                    ReadRecord dbReaderRecord = ReadRecordAllListLoadTask.getRecord(getCurrentBook().getBookID());
                    if (dbReaderRecord != null) {
                        globalProgressText.setText(formatPercent("" + dbReaderRecord.getProgress()) + "%");
                    } else {
                        globalProgressText.setText(formatPercent(proStr) + "%");
                    }
                }

            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    private static String formatPercent(String proStr)
    {
        if(StringUtil.isNotEmpty(proStr))
        {
            String[] progs = proStr.split("[.]");
            // Cuts the decimal part to two digits without rounding. "12.3456" becomes "12.34",
            // while "12.3" and "12" come back unchanged.
            if (progs.length > 1) {
                String z=progs[1];
                z=StringUtil.isNotEmpty(z)&&z.length()>2?z.substring(0,2):z;
                proStr=progs[0]+"."+z;
            }
        }
        return proStr;
    }

    private void onPageEnd()
    {

    }


}
