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

	
	/**
	 * Runnable given to menuHelper as the share callback. When run, it reports the
	 * layout/background label as the Read_Excerpt_Share event.
	 */
	private static class ExcerptShareTask implements Serializable,Runnable
	{
		private String excerpt;
		public ExcerptShareTask(String excerpt)
		{
			this.excerpt = excerpt;
		}

		@Override
		public void run()
		{
			AppUtils.onEvent("Read_Excerpt_Share",excerpt);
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

	/**
	 * Re-applies colours, QR code and per-layout details to the current contentContainer. It reads
	 * sharePreText, so it must run only after the posted runnable in inflateShareView has created
	 * it.
	 */
	private void applyShareStyle()
	{
		ReadingPosition rp=buildShareStyle();
		int idx=shareRadioGroup.getCheckedRadioButtonId();
		final int logo_height;
		if(idx==R.id.layout_reader_share_ban_shi_1)
		{
			logo_height=DensityUtil.dip2px(this, 58);
		}else if(idx==R.id.layout_reader_share_ban_shi_2)
		{
			logo_height=DensityUtil.dip2px(this, 48);
		}else if(idx==R.id.layout_reader_share_ban_shi_3)
		{
			logo_height=DensityUtil.dip2px(this, 50);
		}else
		{
			logo_height=0;
		}
		
		boolean showBorder=false;
		bgImage=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_qr_code);
		// The drawable is detached before the old bitmap is recycled, so the ImageView never draws
		// a recycled bitmap.
		bgImage.setImageDrawable(null);
		if(shareBitmap!=null&&!shareBitmap.isRecycled())
		{
			shareBitmap.recycle();
		}
		shareBitmap=null;
		try
		{
			// The QR colour defaults to the text colour. Only the black background overrides it
			// per layout, and only then is a coloured 1dp border shown.
			int qrWhite = rp.getWordCount();
			int qrBorder = 0;
			int checkedRadio = bgRadioGroup.getCheckedRadioButtonId();
			if (checkedRadio == R.id.layout_reader_share_black)
			{
				showBorder = true;
				if (idx == R.id.layout_reader_share_ban_shi_1)
				{
					qrWhite = rp.getEndPage();
					qrBorder = rp.getWordCount();
				} else if (idx == R.id.layout_reader_share_ban_shi_2)
				{
					qrWhite = Color.parseColor("#232323");
					qrBorder = Color.parseColor("#A98D5F");
				} else if (idx == R.id.layout_reader_share_ban_shi_3)
				{
					qrWhite = Color.parseColor("#232323");
					qrBorder = rp.getWordCount();
				}
			}
			String shareText;
			Book book = getCurrentBook();
			// Imported books use the default QR content instead of bookDetailText.
			if (book.isImportedBook())
			{
				shareText = ReadingHelper.getDefaultQrContent();
			} else
			{
				shareText = bookDetailText;
			}
			Resources resources = getResources();
			shareBitmap = CaptureActivity.createQRCode(shareText, logo_height,null, qrWhite);
			bgImage.setImageDrawable(new BitmapDrawable(resources, shareBitmap));
			if (showBorder)
			{
				int padding = DensityUtil.dip2px(this, 1);
				bgImage.setBackgroundColor(qrBorder);
				bgImage.setPadding(padding, padding, padding, padding);
			}else
			{
				bgImage.setBackgroundColor(0);
				bgImage.setPadding(0, 0, 0, 0);
			}
		} catch (WriterException e)
		{
			e.printStackTrace();
		}
		
		
		sharePreText.setBgColor(rp.getEndPage(), rp.getWordCount());
		sharePreText.setLineColor(rp.getSelected());
		shareBookTitle.setTextColor(rp.getWordCount());
		infoTextView.setTextColor(rp.getWordCount());
		
		shareLogo.setImageResource(rp.getStartOffset());
		// Only layout 1 gets a nonzero border drawable, so the other layouts keep the parent's
		// existing background.
		if(rp.getEndOffset()!=0)
		{
			((View)sharePreText.getParent()).setBackgroundResource(rp.getEndOffset());
		}
		
		if(idx==R.id.layout_reader_share_ban_shi_1)
		{
			Book book = getCurrentBook();
			contentContainer.setBackgroundColor(rp.getStartPage());
			
			ImageView shareBookCover=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_cover);
			ImageLoaderUtil.loadImage(book.getGenericBookCoverURL(), book, shareBookCover);

		}else if(idx==R.id.layout_reader_share_ban_shi_2)
		{
			contentContainer.setBackgroundColor(rp.getStartPage());
			ImageView leftYingHao = (ImageView) contentContainer
					.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_before);
			ImageView rightYingHao = (ImageView) contentContainer
					.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_after);
			ImageView headerView = (ImageView) contentContainer.findViewById(R.id.layout_reader_share_ban_shi_user_header_iv);
			TextView userName = (TextView) contentContainer.findViewById(R.id.layout_reader_share_ban_shi_user_id_tv);
			userName.setTextColor(rp.getWordCount());
			TextView dateView = (TextView) contentContainer.findViewById(R.id.layout_reader_share_ban_shi_date_tv);
			dateView.setTextColor(rp.getWordCount());			
			User user = AccountUtils.getUser();
			if (user != null)
			{
				ImageLoaderUtil.loadImage(AdParams.toImageUrl(user.getUserIconURL()), user, headerView);
				userName.setText(user.getTempNickNameBy());				
			}
			dateView.setText(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy.MM.dd"));
			leftYingHao.setColorFilter(rp.getSelected());
			rightYingHao.setColorFilter(rp.getSelected());
			int checkId=bgRadioGroup.getCheckedRadioButtonId();
			int defaultBlue = this.getResources().getColor(R.color.col_353C46);
			int gray = this.getResources().getColor(R.color.col_919191);
			// These colours override the text colour set from rp a few lines above.
			if (checkId == R.id.layout_reader_share_black)
			{
				userName.setTextColor(gray);
				dateView.setTextColor(gray);
			} else
			{
				userName.setTextColor(defaultBlue);
				dateView.setTextColor(gray);
			}
		}else if(idx==R.id.layout_reader_share_ban_shi_3)
		{
			ImageView leftYingHao=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_before);
			ImageView rightYingHao=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_after);
			
			TextView userName=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_user_id_tv);
			userName.setTextColor(rp.getWordCount());
			TextView dateView=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_date_tv);
			dateView.setTextColor(rp.getWordCount());
			User user=AccountUtils.getUser();
			if(user!=null)
			{
				userName.setText(user.getTempNickNameBy());
			}
			dateView.setText(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy.MM.dd"));
			int checkId=bgRadioGroup.getCheckedRadioButtonId();
			// Layout 3 takes its background from a drawable per background option rather than from
			// rp.getStartPage().
			if(checkId==R.id.layout_reader_share_white)
			{
				leftYingHao.setImageResource(R.drawable.bs3_white_img_top);
				rightYingHao.setImageResource(R.drawable.bs3_white_img_bottom);
				contentContainer.setBackgroundResource(R.drawable.bs3_bg_white);
			}else if(checkId==R.id.layout_reader_share_black)
			{
				leftYingHao.setImageResource(R.drawable.bs3_black_img_top);
				rightYingHao.setImageResource(R.drawable.bs3_black_img_bottom);
				contentContainer.setBackgroundResource(R.drawable.bs3_bg_black);
			}else if(checkId==R.id.layout_reader_share_pink)
			{
				leftYingHao.setImageResource(R.drawable.bs3_pink_img_top);
				rightYingHao.setImageResource(R.drawable.bs3_pink_img_bottom);
				contentContainer.setBackgroundResource(R.drawable.bs3_bg_pink);
			}
			
			TextView bookTitle=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_tv);
			View logoTextViewNik1=contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_line_before);
			View logoTextViewNik2=contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_line_after);
			bookTitle.setTextColor(rp.getWordCount());
			logoTextViewNik1.setBackgroundColor(rp.getWordCount());
			logoTextViewNik2.setBackgroundColor(rp.getWordCount());
		}
	}
	
	/**
	 * Rebuilds the share card for one layout id. An id other than the three layouts leaves
	 * contentContainer unchanged. Any exception is printed and the panel is left as it is.
	 */
	private void inflateShareView(final int banShiId)
	{
		try
		{
			// A ScrollView holds a single child, so the old card must go before addView below.
			if (shareScrollView.getChildCount() > 0)
			{
				shareScrollView.removeAllViews();
			}
			if (banShiId == R.id.layout_reader_share_ban_shi_1)
			{
				// Inflated with the scroll view as parent but not attached, so the root gets
				// proper layout params until addView.
				contentContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_1, shareScrollView, false);

			} else if (banShiId == R.id.layout_reader_share_ban_shi_2)
			{
				contentContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_2, shareScrollView, false);
			} else if (banShiId == R.id.layout_reader_share_ban_shi_3)
			{
				contentContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_3, shareScrollView, false);
			}
			
			
			
			final ViewGroup preContent=(ViewGroup)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_pre_content_layout);
			shareLogo=(ImageView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo);
			
			shareBookTitle=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_title_chapter);
			shareBookTitle.setText("摘自 《" + getCurrentBook().getBookTitle() + "》");
			infoTextView=(TextView)contentContainer.findViewById(R.id.layout_reader_share_ban_shi_book_chapter);
			infoTextView.setText(this.readerView.getHelper().getChapterTitle());
			
			shareCloseView.setOnClickListener(this);
			bgRadioGroup.setOnCheckedChangeListener(this);
			shareRadioGroup.setOnCheckedChangeListener(this);
			shareButton.setOnClickListener(this);
			shareRootLayout.setOnClickListener(this);
			
			shareScrollView.addView(contentContainer);
			shareRootLayout.setVisibility(View.VISIBLE);
			// 布局完成后再按内容宽度生成预览文字并确定高度
			shareRootLayout.post(new Runnable()
			{

				@Override
				public void run()
				{
					ReadingPosition rp=buildShareStyle();
					int sharePreTextWordCOunt=rp.getWordCount();
					int sharePreBackGroundColor=rp.getEndPage();
					// The card height is capped at the screen height minus 209dp. For example, on
					// a 1920px screen at density 3 that is 1920 - 627 = 1293px.
					int sw=SupperApplication.getScreenHeight()-DensityUtil.dip2px(SupperApplication.getInstance(), 209);
					int margin=DensityUtil.dip2px(SupperApplication.getInstance(), 20);
					int contentViewWidth = preContent.getWidth();
					int totalHeight=0;

					if(banShiId==R.id.layout_reader_share_ban_shi_1)
					{
						// Layout 1 trims 34 raw pixels (not dp) from the width and adds them back
						// to the height: 154dp plus the text height plus 34px.
						contentViewWidth = preContent.getWidth()-34;
						sharePreText=new SharePreTextView(preContent.getContext(), contentViewWidth,chapterTitle, sharePreBackGroundColor, sharePreTextWordCOunt);
						totalHeight=DensityUtil.dip2px(SupperApplication.getInstance(), 154)+sharePreText.getAllChildViewHeight()+34;
						
					}else if(banShiId==R.id.layout_reader_share_ban_shi_2)
					{
						sharePreText=new SharePreTextView(preContent.getContext(), contentViewWidth,chapterTitle, sharePreBackGroundColor, sharePreTextWordCOunt);
						sharePreText.setLineColor(rp.getSelected());
						sharePreText.setPaddingBySelf(0, margin, 0, margin);
						totalHeight=DensityUtil.dip2px(SupperApplication.getInstance(), 182)+sharePreText.getAllChildViewHeight();
					}else if(banShiId==R.id.layout_reader_share_ban_shi_3)
					{
						sharePreText=new SharePreTextView(preContent.getContext(), contentViewWidth,chapterTitle, sharePreBackGroundColor, sharePreTextWordCOunt);
						sharePreText.setPaddingBySelf(0, margin, 0, margin);
						totalHeight=DensityUtil.dip2px(SupperApplication.getInstance(), 207)+sharePreText.getAllChildViewHeight();
					}
					preContent.addView(sharePreText, new ViewGroup.LayoutParams(contentViewWidth,sharePreText.getAllChildViewHeight()));
	
					// fh is the smaller of the content height and the cap, so a long excerpt
					// scrolls inside shareScrollView instead of growing the card.
					int fh=Math.min(totalHeight, sw);
					
					ViewGroup.LayoutParams lp=contentContainer.getLayoutParams();
					lp.height=fh;
					contentContainer.setLayoutParams(lp);
					// Runs here because applyShareStyle needs the sharePreText created just above.
					applyShareStyle();
				}
			});

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	

	/**
	 * Packs the share-card style into a ReadingPosition by position: startChapter is the card
	 * background colour, endChapter the preview text background, startOffset the logo drawable id,
	 * endOffset the border drawable id (0 for none), wordCount the text colour, and selected the
	 * quote/line colour. Returns null when none of the three background options is checked, and
	 * callers dereference the result, so one must be checked.
	 */
	public ReadingPosition buildShareStyle()
	{
		ReadingPosition rp = null;
		int checkId=bgRadioGroup.getCheckedRadioButtonId();
		if(checkId==R.id.layout_reader_share_white)
		{
			int yellow= Color.parseColor("#FFa3702d");
			int yellow_bg=android.graphics.Color.WHITE;
			int border=0;
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_1)
			{
				yellow_bg=Color.parseColor("#FFfaf6ed");
				border=R.drawable.border_yellow;
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				yellow_bg=android.graphics.Color.WHITE;
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_3)
			{
				yellow=Color.parseColor("#FF5F2A1A");
				yellow_bg=0;
			}
			// 参数依次为: 背景色, 文字背景色, logo, 边框, 文字颜色
			rp=new ReadingPosition(android.graphics.Color.WHITE, yellow_bg, R.drawable.share_logo_yellow, border, yellow);
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				rp.setSelected(Color.parseColor("#FFEFD9AC"));
			}
		}else if(checkId==R.id.layout_reader_share_black)
		{
			int yellow= Color.parseColor("#FF232323");
			int yellow_bg = Color.parseColor("#FFA98D5F");
			int border=0;
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_1)
			{
				border=R.drawable.border_black;
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_3)
			{
				yellow=0;
			}
			// On black and pink the card and text backgrounds share one colour. Layout 3 zeroes
			// both so the drawable set in applyShareStyle shows through.
			rp=new ReadingPosition(yellow, yellow, R.drawable.share_logo_black, border, yellow_bg);
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				rp.setSelected(Color.parseColor("#FF443829"));
			}
		}else if(checkId==R.id.layout_reader_share_pink)
		{
			int yellow= Color.parseColor("#FFF5DEDD");
			int yellow_bg = Color.parseColor("#FF602B1A");
			int border=0;
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_1)
			{
				border=R.drawable.border_pink;
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				
			}else if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_3)
			{
				yellow_bg=Color.parseColor("#FF5F2A1A");
				yellow=0;
			}
			rp=new ReadingPosition(yellow, yellow, R.drawable.share_logo_pink, border, yellow_bg);
			if(shareRadioGroup.getCheckedRadioButtonId()==R.id.layout_reader_share_ban_shi_2)
			{
				rp.setSelected(Color.parseColor("#FFA77B73"));
			}
		}
		return rp;
	}


	private Bitmap shareBitmap2;

	/**
	 * Captures the visible card as a bitmap and hands it to menuHelper. The bitmap is kept in
	 * shareBitmap2 so it stays valid while the menu uses it, and is recycled only on the next
	 * share.
	 */
	private void shareSelectedText()
	{
		try
		{
			
			if(shareBitmap2!=null&&!shareBitmap2.isRecycled())
			{
				shareBitmap2.recycle();
			}
			shareBitmap2=null;
			shareBitmap2=ScreenshotUtil.capture(shareScrollView);
			menuHelper.setShareData("", "", shareBitmap2);
			menuHelper.setBookId(getCurrentBook().getBookID());
			menuHelper.prepare();
			menuHelper.show();
			// Builds the analytics label as layout + background, e.g. layout 1 on white gives
			// "出版+白色".
			StringBuilder sb = new StringBuilder();

			if (shareRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1)
			{
				sb.append("出版+");
			} else if (shareRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2)
			{
				sb.append("社交+");
			} else if (shareRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3)
			{
				sb.append("文艺+");
			}
			int idx = bgRadioGroup.getCheckedRadioButtonId();
			if (idx == R.id.layout_reader_share_white)
			{
				sb.append("白色");
			} else if (idx == R.id.layout_reader_share_black)
			{
				sb.append("黑色");
			} else if (idx == R.id.layout_reader_share_pink)
			{
				sb.append("粉色");
			}
			menuHelper.setShareCallback(new ExcerptShareTask(sb.toString()));
			
			
			// Clears the share views after the screenshot is taken, since the capture needs them
			// on screen.
			clearShareViews();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(tag, "handShareSelectText err:", e);
		}
		// Outside the try, so onShareFinished runs even when the capture or the menu setup throws.
		onShareFinished();
	}
}
