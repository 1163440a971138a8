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


}
