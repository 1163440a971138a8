package com.pelverix.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.google.zxing.WriterException;
import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.ReaderListener;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AppUtils;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.ScreenshotUtil;
import com.pelverix.util.SearchModel;
import com.pelverix.widget.SharePreTextView;
import com.lg.qrcode.sample.CaptureActivity;
import java.io.Serializable;
import java.lang.ref.WeakReference;

import ad.AdParams;
import reader.page.ActivityCallback;
import common.DateUtil2;
import common.DensityUtil;
import roboguice.inject.InjectView;

/**
 * 核心阅读界面
 */
public class BookReadingActivityNew extends R2cActivity implements View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		ActivityCallback, NoteHandler, ReaderListener
{
	public final static EventType logger = new EventType(BookReadingActivityNew.class.getName());

	/**
	 * 分享的 logo
	 */
	ImageView shareLogo;
	
	@InjectView(R.id.layout_reader_share_top_scroll_view)
	ScrollView shareScrollView;
	ViewGroup contentContainer;
	/**
	 * QR code bitmap shown in bgImage. It is recycled and replaced on every applyShareStyle.
	 */
	Bitmap shareBitmap;
	
	
	/**
	 * 二维码区域
	 */
	ImageView bgImage;
	
	/**
	 * TEXT控件
	 */
	SharePreTextView sharePreText;
	
	/**
	 * 分享的书名
	 */
	TextView shareBookTitle;
	
	TextView infoTextView;
	
	/**
	 * 60分钟播放
	 */
	@InjectView(R.id.layout_reader_yuyin_time_60)
	RadioButton yuyinTime60Radio;

	
	@InjectView(R.id.layout_reader_share_ban_shi_radio_group)
	RadioGroup shareRadioGroup;
	
	@InjectView(R.id.layout_reader_share_bg_radio_group)
	RadioGroup bgRadioGroup;
	
	@InjectView(R.id.layout_reader_share_btn)
	View shareButton;
	
	
	@InjectView(R.id.layout_reader_share_root_layout)
	View shareRootLayout;
	
	@InjectView(R.id.layout_reader_share_top_close_iv)
	View shareCloseView;
	
	GlobalSearchAdapter searchAdapter=null;

	

	@InjectView(R.id.act_book_reading_progress_loading)
	View progressLoading;

	@InjectView(R.id.act_book_reading_layout)
	private volatile SimpleReaderView readerView;

	@InjectView(R.id.act_book_reading_progress_layout_child_pro)
	ProgressBar progressBar;

	@InjectView(R.id.act_read_sel_start_iv)
	ImageView selStartImage;

	@InjectView(R.id.act_read_sel_end_iv)
	ImageView selEndImage;

	@InjectView(R.id.layout_reader_style_seekbar_day)
	SeekBar daySeekBar;

	@InjectView(R.id.layout_reader_bottom_menu_dir)
	View bottomMenuDir;

	@InjectView(R.id.layout_reader_bottom_menu_options)
	View bottomMenuOptions;

	ReadingHelper menuHelper;

	private String bookDetailText;

	/**
	 * Forwards the raw "level" extra to batteryView. The "scale" extra is not read.
	 */
	private class BatteryReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				Bundle bundle = intent.getExtras();
				int level = bundle.getInt("level");
				batteryView.setPower(level);
			}
		}
	}

	String chapterTitle;


	private static class ReadingPosition implements Serializable
	{
		
		private static final long serialVersionUID = 1L;
		private int selected=0;
		private int startChapter;
		private int endChapter;
		private int startOffset;
		private int endOffset;
		private int wordCount;

		public ReadingPosition(int startChapter, int endChapter, int startOffset, int endOffset, int wordCount)
		{
			super();
			this.startChapter = startChapter;
			this.endChapter = endChapter;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.wordCount = wordCount;
		}
		
		

		public int getSelected()
		{
			return selected;
		}



		public void setSelected(int selected)
		{
			this.selected = selected;
		}



		public int getStartPage()
		{
			return startChapter;
		}

		public int getEndPage()
		{
			return endChapter;
		}

		public int getStartOffset()
		{
			return startOffset;
		}

		public int getEndOffset()
		{
			return endOffset;
		}

		public int getWordCount()
		{
			return wordCount;
		}

	}
	

	TaskResultHandler messageCallback;


	/**
	 * Holds the adapter weakly so queued messages do not keep it alive. Messages that arrive after
	 * it is collected are dropped.
	 */
	public static class SearchResultHandler extends Handler
	{

		private WeakReference<GlobalSearchAdapter> adapterRef = null;

		public SearchResultHandler(GlobalSearchAdapter adapter)
		{

			if (adapter != null)
			{
				adapterRef = new WeakReference<GlobalSearchAdapter>(adapter);
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (adapterRef == null || adapterRef.get() == null)
			{
				return;
			}
			GlobalSearchAdapter adapter = adapterRef.get();
			// Only this what code carries a SearchResultItem in obj. Other messages are ignored.
			if (msg.what == 1380095568)
			{
				SearchModel.SearchResultItem item = (SearchModel.SearchResultItem) msg.obj;
				adapter.addItem(item, null);
				adapter.notifyDataSetChanged();
			}
		}

	}


	private Bitmap shareBitmap2;
}
