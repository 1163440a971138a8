/*
 * Shows one page at a time from a PageBuilder and turns pages in response to taps and swipes. A
 * page normally reaches the screen through show, which attaches a copy of the builder's read
 * cursor, moves the displayed flag from the old current page to the new one, and hands the page to
 * the front view and the selection view. The screen-off TTS path stores a page without drawing it.
 * Touches become taps, horizontal swipes or long presses. A long press selects the spoken sentence
 * under the finger and opens a popup whose actions go to the NoteHandler, while a tap on a note
 * region opens a delete popup.
 */
package com.pelverix.core.wdiget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.sdk.core.Logger;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderListener;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.NoteRegion;
import com.pelverix.model.OnMyTouchListener;

import exceptions.ChapterNeedBuyException;
import reader.page.ActivityCallback;
import reader.page.PageBuilder;
import reader.page.PageItem;

/**
 * 阅读视图：从排版器（PageBuilder）取页，显示当前页，按点击或滑动翻页。
 * 两个页面视图叠放：上面的是当前页，下面的留作底页（不接收触摸）；点屏幕左侧三分之一或右滑翻到上一页，
 * 右侧三分之一或左滑翻到下一页，中间显示或隐藏菜单。
 * 长按选中手指下的一句，弹出对它的操作（复制、笔记、划线、翻译、分享），交给 NoteHandler；
 * 点到已有的笔记或划线，弹出删除
 */
public class SimpleReaderView extends FrameLayout {

	private static final String TAG = SimpleReaderView.class.getSimpleName();

	/**
	 * 排版方向：下一页、上一页、当前页
	 */
	public enum PageMode {
		NEXT, PREVIOUS, CURRENT
	}

	/**
	 * Set by setHelper and cleared by changeToNewBook; while it is null, each page-loading and
	 * page-turning method returns early.
	 */
	private volatile PageBuilder helper;

	/**
	 * Added before frontView, so the frame draws it underneath.
	 */
	private ReaderView backView;

	private ReaderView frontView;

	/**
	 * The page last stored by show or by the screen-off TTS path, so it can be ahead of what
	 * frontView draws.
	 */
	private volatile PageInfo curPageInfo;

	private ReaderListener readerListener;

	private ActivityCallback activityCallback;

	private NoteHandler noteHandler;

	private OnMyTouchListener myTouchListener;

	private ImageView selStartView;

	private ImageView selEndView;

	private SelectionView selectionView;

	private float downX;

	private float downY;

	/**
	 * True after a swipe turn, false after a tap; drags that turn no page leave it unchanged.
	 */
	private boolean fromSliding = false;

	private boolean paused = false;

	/**
	 * 选中文字或点到笔记后弹出的操作
	 */
	private PopupWindow selectionMenu;

	/**
	 * Set when the long-press runnable fires, so the matching ACTION_UP does not also turn a page
	 * or toggle the menu.
	 */
	private boolean longPressed;

	/**
	 * Posted on ACTION_DOWN after the system long-press timeout, and removed on movement past
	 * touch slop, on up, on cancel and in destory; if it is still pending at the timeout, it
	 * selects at the down point.
	 */
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			selectAt(downX, downY);
		}
	};

	public SimpleReaderView(Context context) {
		super(context);
		init();
	}

	public SimpleReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SimpleReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Both views fill the frame; frontView is added last, so it is drawn on top, and it is the
	 * view that show fills with pages.
	 */
	private void init() {
		backView = new ReaderView(getContext());
		frontView = new ReaderView(getContext());
		addView(backView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(frontView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 选择文字用的两个把手和画选中背景的视图
	 */
	public void setSelectView(ImageView start, ImageView end, SelectionView selection) {
		this.selStartView = start;
		this.selEndView = end;
		this.selectionView = selection;
	}

	public void setOnTextSelectedListener(NoteHandler handler) {
		this.noteHandler = handler;
	}

	public void setUserActionListener(ReaderListener listener, ActivityCallback callback) {
		this.readerListener = listener;
		this.activityCallback = callback;
	}

	public OnMyTouchListener getMyTouchListener() {
		return myTouchListener;
	}

	public void setMyTouchListener(OnMyTouchListener listener) {
		this.myTouchListener = listener;
	}

	public PageBuilder getHelper() {
		return helper;
	}

	public void setHelper(PageBuilder helper) {
		this.helper = helper;
	}

	public PageInfo getCurPageInfo() {
		return curPageInfo;
	}

	/**
	 * @return 正在显示的页
	 */
	public PageInfo getDisplayPageInfo() {
		// Pages stored while the screen was off are not marked displayed, so this returns null for
		// them until show runs.
		PageInfo pi = curPageInfo;
		return pi != null && pi.isDisplayed() ? pi : null;
	}

	/**
	 * @return 当前页开始处的阅读记录；还没有页时为排版器的位置
	 */
	public ReadRecord getCurrentReaderRecord() {
		// Read once, so the null check and the return see the same page even if another thread
		// replaces curPageInfo.
		PageInfo pi = curPageInfo;
		if (pi != null && pi.getReadRecord() != null) {
			return pi.getReadRecord();
		}
		return helper != null ? helper.getReadCursor() : null;
	}

	/**
	 * 按排版器记下的位置排出当前页并显示（打开书、跳转后的第一页）
	 */
	public void loadCurPageInfoByFirst() {
		PageBuilder h = helper;
		if (h == null) {
			return;
		}
		// Errors are logged and passed to noteHandler, and onLoadFinished is then skipped; the
		// caller never sees the exception.
		try {
			show(h.getCurPageInfo());
		} catch (Exception e) {
			Logger.e(TAG, "loadCurPageInfoByFirst()", e);
			if (noteHandler != null) {
				noteHandler.onException(e);
			}
			return;
		}
		if (readerListener != null) {
			readerListener.onLoadFinished(2);
		}
	}

	/**
	 * 在当前页的开始处重新排版（字号、背景、笔记变了）
	 *
	 * @param force true 时排版器清掉已分好的章节再排
	 */
	public void loadCurPageInfo(boolean force) throws Exception {
		PageBuilder h = helper;
		if (h == null) {
			return;
		}
		// Taken before resetState, so the restart position is fixed before the builder is reset.
		ReadRecord record = getCurrentReaderRecord();
		if (force) {
			h.resetState();
		}
		// When record is the builder's own cursor because no page exists yet, nothing needs to be
		// set.
		if (record != null && record != h.getReadCursor()) {
			// 排版器从当前页的开始处重排；给它副本，免得当前页的记录被之后的排版改动
			h.setReadCursor(record.copy());
		}
		// Unlike loadCurPageInfoByFirst, failures here propagate to the caller and onPageRefresh
		// is not reached.
		show(h.getCurPageInfo());
		if (readerListener != null) {
			readerListener.onPageRefresh();
		}
	}

	/**
	 * 朗读中熄屏时排出下一页，不显示
	 *
	 * @param screenOn 屏幕亮着时也显示出来
	 * @return 下一页，书已读完时为 null
	 */
	public PageInfo loadNextPageInfoByTTSHelper(boolean screenOn) throws Exception {
		PageBuilder h = helper;
		if (h == null) {
			return null;
		}
		// Moves the builder forward one page, so its cursor advances even when nothing is drawn.
		PageInfo pi = h.getNextPageInfo();
		if (pi == null) {
			return null;
		}
		attachRecord(pi);
		if (screenOn) {
			show(pi);
		} else {
			// With the screen off, the page becomes current for later reads and turns but is
			// neither drawn nor marked displayed.
			curPageInfo = pi;
		}
		return pi;
	}

	/**
	 * 翻页：下一页或上一页；到了书首或书尾时不动
	 *
	 * @return 翻过去了
	 */
	public boolean turnPage(boolean next) {
		PageBuilder h = helper;
		if (h == null) {
			return false;
		}
		try {
			// A null page means the builder is already at the first or last page, so nothing on
			// screen changes.
			PageInfo pi = next ? h.getNextPageInfo() : h.getPrePageInfo();
			if (pi == null) {
				Logger.i(TAG, next ? "at the end of the book" : "at the start of the book");
				return false;
			}
			show(pi);
			if (readerListener != null) {
				readerListener.onPageReady();
			}
			return true;
		} catch (Exception e) {
			Logger.e(TAG, "turnPage(" + next + ")", e);
			// The purchase exception is recognised when it is thrown directly or is the immediate
			// cause, one level deep only.
			Throwable buy = e instanceof ChapterNeedBuyException ? e : e.getCause();
			if (buy instanceof ChapterNeedBuyException && noteHandler instanceof BookReadingActivityNew) {
				// 翻进没买的章：同“下一章”按钮，不等，开这一章的购买页（或自动购买）
				((BookReadingActivityNew) noteHandler).gotoSingleBuy(getContext(), (Chapter) ((ChapterNeedBuyException) buy).getChapterData(),
						1, true, BookReadingActivityNew.class.getName());
			} else if (noteHandler != null) {
				noteHandler.onException(e);
			}
			// The purchase path and the error path both return false, because no page was shown.
			return false;
		}
	}

	/**
	 * Only a page without a record gets one: a copy of the builder's cursor as it stands after
	 * producing the page. Copying keeps later cursor moves from changing it, and a page that
	 * already has a record keeps it.
	 */
	private void attachRecord(PageInfo pi) {
		if (pi != null && pi.getReadRecord() == null && helper != null) {
			pi.setReadRecord(helper.getReadCursor().copy());
		}
	}

	/**
	 * The record is attached before the page is stored, and the old current page loses its
	 * displayed flag before the new page gains it.
	 */
	private void show(PageInfo pi) {
		if (pi == null) {
			return;
		}
		attachRecord(pi);
		PageInfo old = curPageInfo;
		if (old != null) {
			old.setDisplayed(false);
		}
		frontView.setPageInfo(pi);
		curPageInfo = pi;
		pi.setDisplayed(true);
		// The selection view gets the same page and the builder's body paint, so highlights are
		// measured against the text as drawn.
		if (selectionView != null) {
			selectionView.setPageInfo(pi);
			if (helper != null) {
				selectionView.setTextPaint(helper.getBodyPaint());
			}
		}
		invalidate();
	}

	/**
	 * 高亮一句（朗读的句子）
	 */
	public void reDraw(Note note) {
		// curPageInfo is handed over again first, because the screen-off TTS path can change it
		// without going through show.
		if (selectionView != null && note != null && curPageInfo != null) {
			selectionView.setPageInfo(curPageInfo);
			selectionView.reDrawForYunYin(note);
		}
	}

	/**
	 * 清除选中状态
	 */
	public void resetSelectView() {
		if (selStartView != null) {
			selStartView.setVisibility(GONE);
		}
		if (selEndView != null) {
			selEndView.setVisibility(GONE);
		}
		if (selectionView != null) {
			// Passing null clears the highlighted sentence.
			selectionView.reDraw(null);
		}
	}

	/**
	 * 换书：丢掉当前页与排版器
	 */
	public void changeToNewBook() {
		resetSelectView();
		// After this, each load and turn method returns early until setHelper supplies a new
		// builder.
		curPageInfo = null;
		helper = null;
	}

	/**
	 * 阅读样式变了：按新颜色重排当前页
	 */
	public void updateReaderStyle(com.pelverix.model.ReadStyle style, boolean reload) throws Exception {
		if (style != null) {
			// The background changes even when reload is false. A reload resets the builder and
			// lays out again from the current page's start.
			setBackgroundColor(style.getBgColor());
		}
		if (reload) {
			loadCurPageInfo(true);
		}
	}

	/**
	 * @return 最近一次翻页是滑动（不是点击）
	 */
	public boolean isFromSliding() {
		return fromSliding;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public void destory() {
		// The pending long press is removed first, so it cannot select on a torn-down view.
		removeCallbacks(longPress);
		dismissSelectionMenu();
		frontView.destory();
		backView.destory();
		curPageInfo = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An external listener sees each event first. If it consumes the event, none of the tap,
		// swipe or long-press handling runs.
		if (myTouchListener != null && myTouchListener.onMyTouch(event)) {
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning true from DOWN keeps the following MOVE and UP events coming to this
				// view. Any open popup is closed at each new touch.
				downX = event.getX();
				downY = event.getY();
				longPressed = false;
				dismissSelectionMenu();
				postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				return true;
			case MotionEvent.ACTION_MOVE:
				// Movement beyond touch slop on either axis cancels the pending long press; the
				// page itself does not follow the finger.
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
					removeCallbacks(longPress);
				}
				return true;
			case MotionEvent.ACTION_UP:
				removeCallbacks(longPress);
				// After a long press, the lift-off is consumed without turning a page.
				if (!longPressed) {
					handleUp(event.getX(), event.getY());
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture only drops the long press, and no page turns.
				removeCallbacks(longPress);
				return true;
			default:
				return true;
		}
	}

	private NoteRegion noteRegionAt(float x, float y) {
		PageInfo pi = curPageInfo;
		if (pi == null || noteHandler == null) {
			return null;
		}
		// 划线只是一条线：上下各放宽一个手指的误差
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// Regions are checked in list order and the first hit wins; the x bounds are inclusive.
		// For a line with startY 500 and endY 502 and a slop of 16, taps from y 484 to 518 count.
		for (NoteRegion r : pi.getNoteRegions()) {
			if (x >= r.getStartX() && x <= r.getEndX() && y >= r.getStartY() - slop && y <= r.getEndY() + slop) {
				return r;
			}
		}
		return null;
	}

	/**
	 * 选中 (x, y) 处的一句：标出它，弹出操作
	 */
	private void selectAt(float x, float y) {
		PageInfo pi = curPageInfo;
		if (pi == null || noteHandler == null || pi.getItems() == null) {
			return;
		}
		PageItem hit = null;
		for (PageItem item : pi.getItems()) {
			// 手指之上最近的一段，且手指没有落在它的末行之下
			if ((item.getContentType() == 1 || item.getContentType() == 2) && y >= item.getRawStartY()
					&& (item.getRowEndY() <= item.getRawStartY() || y <= item.getRowEndY())) {
				// There is no break, so the last matching item in list order wins.
				hit = item;
			}
		}
		if (hit == null) {
			return;
		}
		// The first speak note that contains the hit item is selected; if none contains it, no
		// sentence is marked and no popup opens.
		for (Note sentence : pi.getSpeakNotes()) {
			if (contains(sentence, hit)) {
				if (selectionView != null) {
					selectionView.reDraw(sentence);
				}
				showSelectionMenu(sentence);
				return;
			}
		}
	}

	/**
	 * Positions compare as (showable index, index within it) pairs, with the note's start
	 * inclusive and its end exclusive. For a note from (3, 10) to (5, 0), items at (3, 10) and (4,
	 * 99) are inside, and an item at (5, 0) is not.
	 */
	private static boolean contains(Note n, PageItem item) {
		int s = item.getShowableIndex();
		int i = item.getStartIndexOfShowable();
		boolean afterStart = s > n.getStartShowableIndex() || (s == n.getStartShowableIndex() && i >= n.getStartIndexOfShowable());
		boolean beforeEnd = s < n.getEndShowableIndex() || (s == n.getEndShowableIndex() && i < n.getEndIndexOfShowable());
		return afterStart && beforeEnd;
	}

	private void showSelectionMenu(final Note note) {
		// The sentence's original text is captured once and shared by every action.
		final String text = note.getOriginalText();
		LinearLayout menu = newMenu();
		addMenuItem(menu, "复制", new Runnable() {
			@Override
			public void run() {
				ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// The text is on the system clipboard before the handler is told about the copy.
				cm.setPrimaryClip(ClipData.newPlainText("text", text));
				noteHandler.onCopyText(text);
			}
		});
		addMenuItem(menu, "笔记", new Runnable() {
			@Override
			public void run() {
				noteHandler.onAddNote(text, note);
			}
		});
		addMenuItem(menu, "划线", new Runnable() {
			@Override
			public void run() {
				noteHandler.onUnderline(text, note);
			}
		});
		addMenuItem(menu, "翻译", new Runnable() {
			@Override
			public void run() {
				noteHandler.onTranslate(text);
			}
		});
		addMenuItem(menu, "分享", new Runnable() {
			@Override
			public void run() {
				noteHandler.onShareText(text);
			}
		});
		showMenu(menu);
	}

	/**
	 * The single action removes the note through the handler; the selection is cleared both by the
	 * click and by the popup's dismiss listener.
	 */
	private void showDeleteMenu(final Note note) {
		LinearLayout menu = newMenu();
		addMenuItem(menu, "删除", new Runnable() {
			@Override
			public void run() {
				noteHandler.onDeleteNote(note);
			}
		});
		showMenu(menu);
	}

	private LinearLayout newMenu() {
		LinearLayout menu = new LinearLayout(getContext());
		menu.setOrientation(LinearLayout.HORIZONTAL);
		menu.setBackgroundColor(0xEE333333);
		return menu;
	}

	private void addMenuItem(LinearLayout menu, String label, final Runnable action) {
		TextView item = new TextView(getContext());
		item.setText(label);
		item.setTextColor(0xFFFFFFFF);
		// Ten density-independent pixels converted to whole pixels, for example 20 at density 2.0.
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		item.setPadding(pad, pad, pad, pad);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup and the selection are cleared before the action runs, so an action
				// that opens another screen starts with no selection showing.
				dismissSelectionMenu();
				resetSelectView();
				action.run();
			}
		});
		menu.addView(item);
	}

	private void showMenu(LinearLayout menu) {
		// At most one popup is open at a time, because the old one is dismissed first.
		dismissSelectionMenu();
		selectionMenu = new PopupWindow(menu, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		selectionMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				resetSelectView();
			}
		});
		// The popup is centred on the window, offset vertically by downY minus half the view
		// height. When the view fills the window, the popup's centre sits at the finger's height:
		// a height of 1800 and a downY of 400 give an offset of -500.
		selectionMenu.showAtLocation(this, android.view.Gravity.CENTER, 0, (int) downY - getHeight() / 2);
	}

	private void dismissSelectionMenu() {
		if (selectionMenu != null && selectionMenu.isShowing()) {
			selectionMenu.dismiss();
		}
	}

	/**
	 * Classifies the finished gesture by its displacement from the down point.
	 */
	private void handleUp(float x, float y) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		float dx = x - downX;
		float dy = y - downY;
		// Before the first layout the width is 0, so the screen width is used instead.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		// A swipe is horizontal movement past slop that is at least as large as the vertical
		// movement.
		if (Math.abs(dx) > slop && Math.abs(dx) >= Math.abs(dy)) {
			// 左滑看下一页，右滑看上一页
			fromSliding = true;
			turnPage(dx < 0);
			return;
		}
		// Other moves past slop, mostly vertical drags, do nothing.
		if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
			return;
		}
		fromSliding = false;
		NoteRegion region = noteRegionAt(x, y);
		// A tap on a note or underline takes priority over the page zones.
		if (region != null) {
			showDeleteMenu(region.getPpr());
			return;
		}
		// The width is split into thirds. At 1080 px, x above 720 turns forward, x below 360 turns
		// back, and the middle toggles the menu; taps exactly on 720 or 360 fall into the middle.
		if (x > width * 2 / 3f) {
			turnPage(true);
		} else if (x < width / 3f) {
			turnPage(false);
		} else if (readerListener != null) {
			readerListener.onMenuToggled();
		}
	}
}
