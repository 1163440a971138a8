/*
 * A RelativeLayout that shows one reader page built from a PageInfo. setPageInfo clears the
 * current children and builds one of three pages: a native advert page, a video advert page, or
 * the page bitmap in an ImageView with optional card and middle-card ads laid over it. Advert
 * pages are rendered through AdHandle objects taken from MainActivity, then given the chapter
 * title and the saved reading-style background. The view owns the outgoing PageInfo's bitmap: it
 * recycles it when a new page is set and in destory, and after destory onDraw draws nothing.
 */
package com.pelverix.core.wdiget;

import common.BitmapUtil;
import common.DensityUtil;
import common.GsonUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dialog.AlertDialogFactory;

import common.ActivityUtils;

import config.ConfigManager;

import entity.FeedbackConfig;

import app.data.model.UploadManager;

import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdSize;

import com.core.sdk.core.Logger;

import com.pelverix.R;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.AdLayout;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadStyleConverter;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.model.ReadStyle;

import notch.ChapterSpaceHolder;
import notch.NotchSize;

import reader.page.PageBuilder;

import tracking.ActionType;

import java.util.Locale;

public class ReaderView extends RelativeLayout{
	
	private static final String TAG = ReaderView.class.getSimpleName();
	
	/**
	 * The page on screen. Its bitmap is recycled when another page replaces it or when destory
	 * runs, so callers must not draw that bitmap afterwards.
	 */
	private PageInfo pageInfo;
	
	/**
	 * Set by destory and cleared only by initView; while true, onDraw skips all drawing.
	 */
	private  boolean isDestory=false;
	
	@Override
	public void onDraw(Canvas canvas) {
		// Drawing is skipped after destory and before the first page is set, so a recycled bitmap
		// is never drawn.
		if(isDestory==false&&this.pageInfo!=null){
			super.onDraw(canvas);
		}
	}

	public ReaderView(Context context) {
		super(context);
		initView();
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public ReaderView(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs,defStyleAttr);
		initView();
	}
	
	/**
	 * With no page set, this only sets the flag. Otherwise it recycles the bitmap if it is still
	 * live and removes all children. A recycling exception is logged, and the children are still
	 * removed.
	 */
	public void destory(){
		isDestory=true;
		if(this.pageInfo!=null){
			try{
				Bitmap bm=this.pageInfo.getBitmap();
				if(bm!=null&&!bm.isRecycled()){
					PageBuilder.debugBitmap(bm,false,"ReaderView-destory");
					bm.recycle();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			removeAllViews();

		}
	}
	
	public PageInfo getPageInfo() {
		return pageInfo;
	}
	
	private View getLayoutView(){
		// Inflated without a parent, so the caller must pass layout params when adding it.
		return LayoutInflater.from(getMyContext()).inflate(R.layout.layout_reader_view_2,null);
	}

	private ViewGroup getVideoLayoutView(){
		return (ViewGroup) LayoutInflater.from(getMyContext()).inflate(R.layout.layout_reader_view_3,null);
	}
	
	/**
	 * Builds the child views for the given page and takes ownership of its bitmap. A null page
	 * returns early and keeps the current page and its views.
	 */
	@SuppressLint({ "WrongConstant", "ResourceType" })
	public void setPageInfo(PageInfo pageInfo) {
		
		if(pageInfo==null){
			return;
		}
		
		// Clears the previous page's views so that each call shows only the new page.
		removeAllViews();
		
		Logger.e(TAG,"setPageInfo(),info.isAdvert()="+pageInfo.isAdvert()+",info.bookTitle="+pageInfo.getBookTitle());

		int py=0;

		// Three cases follow: a non-video advert, a video advert (else branch), and an ordinary
		// text page (outer else).
		if(pageInfo.isAdvert()){
			if(!pageInfo.isVideoAdvert()){
				View layoutView=getLayoutView();

				try{
					String ad_info_json=pageInfo.getAdInfoJson();
					// The JSON is parsed on every call and stored back on the PageInfo. A parse
					// failure jumps to the catch, and the layout is still added, without an ad.
					AdInfo adInfo=GsonUtil.getGson().fromJson(ad_info_json,AdInfo.class);
					pageInfo.setAdInfo(adInfo);
					AdHandle ar= MainActivity.getPageAdHandle();
					if(ar!=null){
						// render may return null; then nothing is attached and only a log line is
						// written.
						View vv=ar.render(layoutView,adInfo);
						if(vv!=null){
							ViewGroup adv_container=layoutView.findViewById(R.id.rv_advert_container);
							int w=SupperApplication.getScreenWidth();
							RelativeLayout adAndCloseLayout=new RelativeLayout(getMyContext());
							adAndCloseLayout.setId(R.id.adv_close_dyn_for_page);

							ImageView bd_image_view=vv.findViewById(R.id.layout_adv_for_bd_image_view);
							if(bd_image_view!=null){
								w=SupperApplication.getScreenWidth()-DensityUtil.dip2px(getMyContext(),40);
								// Keeps a 1280:720 box. Example: a 1080 px screen less 40dp (120
								// px at density 3) gives w = 960 and h2 = 960*720/1280 = 540. The
								// image's parent gets the same size.
								int h2=w*720/1280;
								BitmapUtil.setLayoutParamsByPX(bd_image_view,w,h2);
								ViewGroup viewGroup=(ViewGroup) bd_image_view.getParent();
								BitmapUtil.setLayoutParamsByPX(viewGroup,w,h2);
							}

							ImageView tt_image_view=vv.findViewById(R.id.layout_adv_for_tt_image_view);

							if(tt_image_view!=null){
								w=SupperApplication.getScreenWidth()-DensityUtil.dip2px(getMyContext(),40);
								// Same width, at 9:16. With w = 960, h2 = 960*9/16 = 540.
								int h2=w*9/16;
								BitmapUtil.setLayoutParamsByPX(tt_image_view,w,h2);
								ViewGroup viewGroup=(ViewGroup) tt_image_view.getParent();
								BitmapUtil.setLayoutParamsByPX(viewGroup,w,h2);
							}




							// The ad is wrapped in a RelativeLayout with a fixed id so the wrapper
							// can be looked up by that id.
							adAndCloseLayout.addView(vv,new RelativeLayout.LayoutParams(-1,-2));

							adv_container.addView(adAndCloseLayout,new LinearLayout.LayoutParams(-1,-2));

							ar.bindClick(vv,adInfo);

							Activity activity=ActivityUtils.getActivity(this);
							if(activity instanceof BookReadingActivityNew){
								final BookReadingActivityNew readingActivityNew=(BookReadingActivityNew)activity;
								// Only when hosted in the reading activity: a tap on this element
								// turns the page forward.
								layoutView.findViewById(R.id.rv_con_reader_text_parent).setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										readingActivityNew.simulatePageTurn(true);
									}
								});
							}

							Logger.e(TAG,"已展示");


						}else{
							Logger.e(TAG,"vv is null");
						}
					}else{
						Logger.e(TAG,"ar is null");
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				// Kept in its own try so that a failed ad render above does not stop the title and
				// tips from being set.
				try{
					TextView textView=(TextView)layoutView.findViewById(R.id.rv_book_chapter_title);
					textView.setText(pageInfo.getChapterTitle());

					View yao_qing_hao_you_tv=layoutView.findViewById(R.id.rv_yao_qing_hao_you_tips_tv_layout);
					if(yao_qing_hao_you_tv!=null){
						yao_qing_hao_you_tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								handClick();
							}
						});
					}

					View rv_look_video_after_no_adv_layout=layoutView.findViewById(R.id.rv_look_video_after_no_adv_layout);
					// Both the invite tip and the watch-video tip end up hidden.
					updateLayoutShowOrHide(yao_qing_hao_you_tv,rv_look_video_after_no_adv_layout);

				}catch (Exception e){
					e.printStackTrace();
				}
				TextView tv=new TextView(getMyContext());
				// An empty TextView as tall as the notch is inserted as the first child. This is
				// skipped when no notch size is returned.
				NotchSize notchSize=ChapterSpaceHolder.getNotchSize(getMyContext());
				if(notchSize!=null){
					if(layoutView instanceof ViewGroup){
						((ViewGroup)layoutView).addView(tv,0,new RelativeLayout.LayoutParams(-1,notchSize.getHeight()));
					}
				}
				try{
						// The background follows the saved reading style, or a fixed dark grey in
						// night mode. Any failure keeps the inflated background.
						ReadStyle wsStyle = ReadStyleConverter.convert(ReadStyleDao.getReadStyleDao().getReadStyle().getStyleId());
						int bgColor =com.pelverix.core.ReadStyle.isNightMode()?0xff191919:wsStyle.getBgColor();
						layoutView.setBackgroundColor(bgColor);
				}catch (Exception e){
					e.printStackTrace();
				}
				addView(layoutView,new RelativeLayout.LayoutParams(-1,-1));
			}else{
				//视频广告



				String ad_info_json=pageInfo.getAdInfoJson();
				// Unlike the native branch, this parse has no try, so an exception here leaves
				// setPageInfo without storing the page.
				AdInfo adInfo=GsonUtil.getGson().fromJson(ad_info_json,AdInfo.class);

				pageInfo.setAdInfo(adInfo);
				AdHandle ar= MainActivity.getVideoAdHandle();
				ViewGroup layoutView=(ViewGroup) getVideoLayoutView();

				if(ar!=null){
					int w=SupperApplication.getScreenWidth();

					ViewGroup adv_container=layoutView.findViewById(R.id.rv_advert_container);
					if(ar.getPlatform()==AdPlatform.tt){
					}

					// The video ad is rendered into the video layout. If there is no handle or no
					// rendered view, the layout is still added, with only the title and
					// background.
					View vv=ar.render(layoutView,adInfo);
					if(vv!=null){
						// For this platform, the ad container and its parent are sized to 1280:720
						// at the screen width less 40dp.
						if(ar.getPlatform()==AdPlatform.tt){
							int w2=w-DensityUtil.dip2px(getMyContext(),40);
							int h2=w2*720/1280;
							ViewGroup adv_container_tt_container=vv.findViewById(R.id.layout_adv_for_tt_image_view_layout);
							BitmapUtil.setLayoutParamsByPX(adv_container_tt_container,w2,h2);
							ViewGroup viewGroup=(ViewGroup) adv_container_tt_container.getParent();
							BitmapUtil.setLayoutParamsByPX(viewGroup,w2,h2);
						}



						adv_container.addView(vv,new LinearLayout.LayoutParams(-1,-2));
						ar.bindClick(vv,adInfo);
					}




				}
				try{
					TextView textView=(TextView)layoutView.findViewById(R.id.rv_book_chapter_title);
					textView.setText(pageInfo.getChapterTitle());

					View yao_qing_hao_you_tv=layoutView.findViewById(R.id.rv_yao_qing_hao_you_tips_tv_layout);
					if(yao_qing_hao_you_tv!=null){
						yao_qing_hao_you_tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								handClick();
							}
						});
					}

					View rv_look_video_after_no_adv_layout=layoutView.findViewById(R.id.rv_look_video_after_no_adv_layout);
					updateLayoutShowOrHide(yao_qing_hao_you_tv,rv_look_video_after_no_adv_layout);

				}catch (Exception e){
					e.printStackTrace();
				}

				try{
					ReadStyle wsStyle = ReadStyleConverter.convert(ReadStyleDao.getReadStyleDao().getReadStyle().getStyleId());
					int bgColor = com.pelverix.core.ReadStyle.isNightMode()?0xff191919:wsStyle.getBgColor();
					layoutView.setBackgroundColor(bgColor);
				}catch (Exception e){
					e.printStackTrace();
				}

				addView(layoutView,new RelativeLayout.LayoutParams(-1,-1));

			}



		}else{

			// Ordinary page: the pre-rendered bitmap is stretched with FIT_XY to fill this view.
			ImageView view=new ImageView(getMyContext());
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setImageBitmap(pageInfo.getBitmap());

			addView(view,new RelativeLayout.LayoutParams(-1,-1));

			// A card ad is added only when the page is both a card slot and has card ads enabled.
			if (pageInfo.isCardAdSlot() && pageInfo.isCardAdEnabled()) {

				// st records the outcome for the log: 1 means added, -1 means no handle, -2 means
				// render returned null. The do/while(false) lets each failure break out to the
				// single log below.
				int st=-2;
				do{
					AdHandle adHandle=MainActivity.getCardAdHandle();
					if(adHandle==null){
						st=-1;
						break;
					}
					int w=SupperApplication.getScreenWidth();
					int h=AdLayout.getCardHeight();
					AdInfo adInfo=adHandle.getInfo();
					View vv=adHandle.render(this,adInfo);
					if(vv==null){
						st=-2;
						break;
					}

					RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(w,h);
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// The card is pinned to the top, offset down by the page's card-ad top value.
					py=pageInfo.getCardAdTop();
					lp.topMargin=py;

					RelativeLayout adv_tmp_layout=new RelativeLayout(getMyContext());
					adv_tmp_layout.setId(R.id.adv_close_dyn_for_chapter);
					adv_tmp_layout.addView(vv,new RelativeLayout.LayoutParams(-1,h));

					addView(adv_tmp_layout,lp);

					adHandle.bindClick(vv,adInfo);
					st=1;
				}while (false);
				if(st==1){
					Logger.e(TAG,"setPageInfo(),card_view 已添加");
				}else{
					Logger.e(TAG,"setPageInfo(),card_view 添加失败,st="+st);
				}
			}




			// The middle card is driven by the AdInfo already stored on the PageInfo, independent
			// of the card ad above, so a page can carry both.
			AdInfo in = pageInfo.getAdInfo();

			if (in != null && in.getSize() != null) {

				AdSize adSize = in.getSize();
				int st=-2;
				do{
					AdHandle adHandle=MainActivity.getMiddleCardAdHandle();
					if(adHandle==null){
						st=-1;
						break;
					}
					// Width comes from AdLayout and height from the ad's size.
					int w=AdLayout.getMiddleWidth();
					int h=adSize.getHeight();
					View vv=adHandle.render(this,in);
					if(vv==null){
						st=-2;
						break;
					}

					// 广告视图可能仍挂在旧的父布局上，先移除
					try{
						ViewParent parent=vv.getParent();
						if(parent instanceof ViewGroup){
							((ViewGroup)parent).removeView(vv);
						}
					}catch (Exception e){
						e.printStackTrace();
					}

					RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(w,h);
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// The top offset is read from adSize.getWidth().
					py=adSize.getWidth();
					lp.topMargin=py;
					// Centers horizontally. Example: a 1080 screen and w = 900 give a left margin
					// of 90.
					int x=(SupperApplication.getScreenWidth()-w)/2;
					lp.leftMargin=x;

					RelativeLayout adv_tmp_layout=new RelativeLayout(getMyContext());
					adv_tmp_layout.setId(R.id.adv_close_dyn_for_chapter_middle);
					adv_tmp_layout.addView(vv,new RelativeLayout.LayoutParams(w,h));

					// A tap-absorbing square is placed at the wrapper's top-right before the
					// wrapper is attached.
					addTopDangView(adv_tmp_layout);

					addView(adv_tmp_layout,lp);

					adHandle.bindClick(vv,in);
					st=1;
				}while (false);
				if(st==1){
					Logger.e(TAG,"setPageInfo(),middle_card_view 已添加");
				}else{
					Logger.e(TAG,"setPageInfo(),middle_card_view 添加失败,st="+st);
				}
			}


		}

		// The outgoing page's bitmap is recycled only after the new views exist. This happens
		// whichever kind of page is new, and only then is the new page stored.
		if(this.pageInfo!=null){
			Bitmap bm=this.pageInfo.getBitmap();
			if(bm!=null&&!bm.isRecycled()){
				PageBuilder.debugBitmap(bm,false,"ReaderView-setPageInfo");
				bm.recycle();
			}
		}

		this.pageInfo = pageInfo;

	}

	/**
	 * Has an empty body. Setting it makes a view clickable, so that view consumes taps instead of
	 * letting them reach views beneath it.
	 */
	private static class EmptyClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {

		}
	}

	private void addDangView(RelativeLayout adv_container_parent){
		int w=DensityUtil.dip2px(getMyContext(),100);
		// Uses integer steps. Example: 100dp at density 3 gives w = 300, then 300/10 = 30, 30*150
		// = 4500 and 4500/100 = 45.
		int h=w/10*150/100;
		addDangView(adv_container_parent,w,h);
	}

	@SuppressLint("WrongConstant")
	private void addDangView(RelativeLayout adv_container_parent,int w,int h){

		try {
			TextView textView=new TextView(getMyContext());
			textView.setOnClickListener(new EmptyClickListener());
			textView.setBackgroundColor(Color.parseColor("#4D000000"));
			textView.setTextColor(Color.parseColor("#FFFFFF"));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,8);
			// 17 is Gravity.CENTER.
			textView.setGravity(17);
			textView.setText("收费章节免费看");

			// The width is the measured label text plus 12 px of padding.
			int tv_w=(int)(textView.getPaint().measureText(textView.getText().toString())+12);

			textView.setVisibility(VISIBLE);
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(tv_w,h);
			// For parent-alignment rules, any nonzero subject counts as true, so the container id
			// only switches the rule on.
			lp.addRule(ALIGN_PARENT_BOTTOM,adv_container_parent.getId());
			lp.bottomMargin=3;
			Logger.e(TAG,"addDangView(),layout.width="+adv_container_parent.getWidth()+",layout.height="+adv_container_parent.getHeight());
			adv_container_parent.addView(textView,lp);
		}catch (Exception e){
			e.printStackTrace();

		}



	}

	@SuppressLint("WrongConstant")
	private void addTopDangView(RelativeLayout adv_container_parent){

		try {
			// A transparent 50dp square at the container's top-right. With the empty listener it
			// takes taps in that corner.
			int wh=DensityUtil.dip2px(getMyContext(),50);
			TextView textView=new TextView(getMyContext());
			textView.setOnClickListener(new EmptyClickListener());

			textView.setVisibility(VISIBLE);

			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(wh,wh);

			lp.addRule(ALIGN_PARENT_TOP,adv_container_parent.getId());
			lp.addRule(ALIGN_PARENT_RIGHT,adv_container_parent.getId());

			Logger.e(TAG,"addTopDangView(),layout.width="+adv_container_parent.getWidth()+",layout.height="+adv_container_parent.getHeight());


			adv_container_parent.addView(textView,lp);
		}catch (Exception e){
			e.printStackTrace();

		}


	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// As the first child of a SimpleReaderView, this view reports every event as unhandled, so
		// the parent can give it to another child or handle it itself.
		if(this.getParent() instanceof SimpleReaderView){
			if(((SimpleReaderView)this.getParent()).getChildAt(0)==this){
				return false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void initView()
	{
		isDestory=false;
	}

	private void handClick(){
		// The invite page URL comes from the feedback config when one exists, otherwise a built-in
		// default.
		FeedbackConfig feedbackConfig=ConfigManager.getFeedbackConfig();
		String remark="邀请好友";
		String url="https://activity.app.example/free-read/friend.html?hostsdk=unshareable";

		if(feedbackConfig!=null){
			url=feedbackConfig.getFriend();
		}

		// The page is opened first. The click event is logged only when the host is the reading
		// activity, and a logging failure is caught without affecting the opened page.
		getContext().startActivity(WebViewActivity.createIntent(getMyContext(),remark,url,true));
		try{
			Activity activity=ActivityUtils.getActivity(ReaderView.this);
			if(activity instanceof BookReadingActivityNew){
				BookReadingActivityNew readingActivityNew=(BookReadingActivityNew)activity;
				UploadManager.addToDB(readingActivityNew.buildEvent(ActionType.click,null,remark+"免广告_button"));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private Context getMyContext(){
		// Uses the application context, so views and inflaters created here do not hold the
		// activity.
		return getContext().getApplicationContext();
	}


	private void updateLayoutShowOrHide(View view1,View view2){
		// Hides both views. Both must be non-null; a null throws, and callers catch that.
		view1.setVisibility(GONE);
		view2.setVisibility(GONE);
	}

	private Activity getParentActivity(){
		return ActivityUtils.getActivity(this);
	}

	/**
	 * The dialog is shown before its window content is replaced with contentView, the view that
	 * gets the text and the dismiss listener. The window size (278dp wide, content-high) is
	 * applied after show.
	 */
	private void showReadTimeExchangeDialog(Activity ac, int time){
		final AlertDialog d= AlertDialogFactory.create(ac);

		final View contentView= LayoutInflater.from(ac).inflate(R.layout.dialog_tips_for_look_video,null);

		d.setView(ac.getLayoutInflater().inflate(R.layout.dialog_tips_for_look_video,null));
		d.show();
		WindowManager.LayoutParams params;
		params=d.getWindow().getAttributes();


		d.getWindow().setContentView(contentView);

		TextView textView=(TextView) contentView.findViewById(R.id.dialog_tips_for_look_video_time_tv);
		// time is shown as a whole number of minutes in the default locale.
		textView.setText(String.format(Locale.getDefault(),"即可享受%d分钟无广告纯享时间",time));

		contentView.findViewById(R.id.dialog_tips_for_look_video_zhi_dao_le_tv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});


		params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width=DensityUtil.dip2px(ac,278);
		d.getWindow().setAttributes(params);
	}



}
