/*
 * Carries one laid-out page: drawable items, note hit regions, bitmap, layout metrics, position,
 * chapter data and ad state. Layout code fills it through the setters, and the reader queries it.
 * Several answers are derived rather than stored: an ad page has a TextMessage item, a reward page
 * has an item with ct 1 whose content starts with 打赏, and a loading page has neither bitmap nor
 * items. getSpeakNotes rebuilds one sentence Note per paragraph from the items on every call, and
 * getChapterInfo builds a new ChapterInfo from position each time.
 */
package com.pelverix.core;

import android.graphics.Bitmap;

import com.ads.mediation.AdInfo;
import com.pelverix.model.Chapter;
import com.pelverix.model.Note;
import com.pelverix.model.NoteRegion;
import com.pelverix.model.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import reader.page.PageItem;

/**
 * 排好的一页：页面上的各项（行、图片、广告）、画好的位图、位置与章节信息
 */
public class PageInfo {

	/**
	 * Items in draw order. The list is final and handed out by getItems, so callers add to it
	 * directly.
	 */
	private final ArrayList<PageItem> items = new ArrayList<PageItem>();

	/**
	 * Filled through addNoteRegion while notes are drawn during layout.
	 */
	private final List<NoteRegion> noteRegions = new ArrayList<NoteRegion>();

	private Bitmap bitmap;

	private String bookTitle;

	private String bookAuthor;

	private String chapterId;

	private String chapterTitle;

	private String nextChapterTitle;

	private Chapter onlineChapter;

	private float spacing;

	private int titleSpacing;

	/**
	 * 一行的高度
	 */
	private float ascent;

	private float contentWidth;

	private int marginLeft;

	private int marginRight;

	private int textStartY;

	private boolean hasTitle;

	private boolean full;

	private boolean chapterEnd;

	private boolean atStart;

	private boolean atEnd;

	private float progress;

	/**
	 * 本页的起止位置
	 */
	private Note position;

	private ReadRecord readRecord;

	private AdInfo adInfo;

	private boolean videoInserted;

	private boolean adSlotEnabled;

	/**
	 * Top of the chapter-end card ad; any value above 0 means a slot exists, and 0 means none.
	 */
	private int adPosition;

	/**
	 * Volatile so a change made on one thread is visible to readers on others.
	 */
	private volatile boolean displayed;

	public ArrayList<PageItem> getItems() {
		return items;
	}

	public boolean hasPageItems() {
		return items.size() > 0;
	}

	/**
	 * @return 本页笔记与划线的点击区域（排版时画笔记处记下）
	 */
	public List<NoteRegion> getNoteRegions() {
		return noteRegions;
	}

	public void addNoteRegion(NoteRegion region) {
		noteRegions.add(region);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}

	public void setNextChapterTitle(String nextChapterTitle) {
		this.nextChapterTitle = nextChapterTitle;
	}

	public Chapter getChapter() {
		return onlineChapter;
	}

	public void setOnlineChapter(Chapter onlineChapter) {
		this.onlineChapter = onlineChapter;
	}

	/**
	 * 本页所在的章：序号、标题、章节id，以及本页结束处的段序号
	 */
	public ChapterInfo getChapterInfo() {
		// Without a position there is no chapter index, so this returns null instead of a
		// ChapterInfo with index 0.
		if (position == null) {
			return null;
		}
		// A new ChapterInfo on each call, so setting its end index does not touch this page.
		ChapterInfo info = new ChapterInfo(position.getChapterIndex(), chapterTitle, chapterId, onlineChapter);
		info.setEndShowableIndex(position.getEndShowableIndex());
		return info;
	}

	public void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	public void setTitleSpacing(int titleSpacing) {
		this.titleSpacing = titleSpacing;
	}

	public void setAscent(float ascent) {
		this.ascent = ascent;
	}

	/**
	 * @return 一行的高度
	 */
	public float getLineHeight() {
		return ascent;
	}

	public void setContentWidth(float contentWidth) {
		this.contentWidth = contentWidth;
	}

	public int getLeftMargin() {
		return marginLeft;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public int getRightMargin() {
		return marginRight;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public int getTextStartY() {
		return textStartY;
	}

	public void setTextStartY(int textStartY) {
		this.textStartY = textStartY;
	}

	public void setHasTitle(boolean hasTitle) {
		this.hasTitle = hasTitle;
	}

	public boolean isFull() {
		return full;
	}

	public void setFull(boolean full) {
		this.full = full;
	}

	public boolean isChapterEnd() {
		return chapterEnd;
	}

	public void setChapterEnd(boolean chapterEnd) {
		this.chapterEnd = chapterEnd;
	}

	public void setAtStart(boolean atStart) {
		this.atStart = atStart;
	}

	public void setAtEnd(boolean atEnd) {
		this.atEnd = atEnd;
	}

	/**
	 * @return 本页是全书最后一页
	 */
	public boolean isBookEnd() {
		return atEnd;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setPosition(Note position) {
		this.position = position;
	}

	/**
	 * @return 本页的起止位置
	 */
	public Note getNote() {
		return position;
	}

	public ReadRecord getReadRecord() {
		return readRecord;
	}

	/**
	 * 本页开始处的阅读记录（由阅读视图在显示前设置）
	 */
	public void setReadRecord(ReadRecord readRecord) {
		this.readRecord = readRecord;
	}

	public AdInfo getAdInfo() {
		return adInfo;
	}

	public void setAdInfo(AdInfo adInfo) {
		this.adInfo = adInfo;
	}

	/**
	 * @return 广告的数据，点击统计时带上
	 */
	public Object getAdvertConfig() {
		// Returns the same AdInfo object as getAdInfo, typed as Object.
		return adInfo;
	}

	/**
	 * @return 整页广告：页面上是一条广告消息
	 */
	public boolean isAdvert() {
		// A single TextMessage item anywhere on the page marks the whole page as an ad.
		for (PageItem item : items) {
			if (item instanceof TextMessage) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 整页广告的数据（JSON），不是广告页时为 null
	 */
	public String getAdInfoJson() {
		for (PageItem item : items) {
			if (item instanceof TextMessage) {
				// The content of the first TextMessage is taken as the ad JSON.
				return item.getContent();
			}
		}
		return null;
	}

	public boolean isVideoAdvert() {
		return videoInserted;
	}

	public void setVideoInserted(boolean videoInserted) {
		this.videoInserted = videoInserted;
	}

	/**
	 * @return 章节尾留有卡片广告的位置
	 */
	public boolean isCardAdSlot() {
		// 0 or a negative value means no card slot.
		return adPosition > 0;
	}

	public boolean isCardAdEnabled() {
		return adSlotEnabled;
	}

	public void setAdSlotEnabled(boolean adSlotEnabled) {
		this.adSlotEnabled = adSlotEnabled;
	}

	public int getCardAdTop() {
		return adPosition;
	}

	public void setAdPosition(int adPosition) {
		this.adPosition = adPosition;
	}

	/**
	 * @return 还没有内容的占位页
	 */
	public boolean isLoadingPage() {
		// A page stops being a loading page once it has either a bitmap or at least one item.
		return bitmap == null && items.isEmpty();
	}

	/**
	 * @return 本页有章节尾的打赏行
	 */
	public boolean isRewardPage() {
		for (PageItem item : items) {
			// Only items with ct 1 are checked; the null check keeps startsWith from failing on an
			// empty item.
			if (item.getCt() == 1 && item.getContent() != null && item.getContent().startsWith("打赏")) {
				return true;
			}
		}
		return false;
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	/**
	 * 朗读用：本页正文按段切成的句子，每段一条，顺序与页面相同
	 */
	public Queue<Note> getSpeakNotes() {
		LinkedBlockingQueue<Note> queue = new LinkedBlockingQueue<Note>();
		// Without a position, every note gets chapter 0 and a page start of 0/0.
		int chapterIndex = position != null ? position.getChapterIndex() : 0;
		int pageStart = position != null ? position.getStartShowableIndex() : 0;
		int pageStartIndex = position != null ? position.getStartIndexOfShowable() : 0;
		PageItem first = null;
		PageItem last = null;
		StringBuilder text = new StringBuilder();
		for (PageItem item : items) {
			// Only items with content type 1 and ct 0 count as body text; any other item ends the
			// paragraph being collected.
			boolean body = item.getContentType() == 1 && item.getCt() == 0;
			// Flushes when a non-body item appears or the paragraph index changes. For example,
			// items with showable indexes 5, 5, 6 give two notes: one spanning both items of 5 and
			// one for 6.
			if (first != null && (!body || item.getShowableIndex() != first.getShowableIndex())) {
				queue.offer(sentence(first, last, text, chapterIndex, pageStart, pageStartIndex));
				first = null;
				// last is not reset because the next body item sets it again before any later
				// flush.
				text.setLength(0);
			}
			if (body) {
				if (first == null) {
					first = item;
				}
				last = item;
				text.append(item.getContent());
			}
		}
		// Flushes the paragraph still open when the items run out.
		if (first != null) {
			queue.offer(sentence(first, last, text, chapterIndex, pageStart, pageStartIndex));
		}
		return queue;
	}

	/**
	 * @return 本页的第一句
	 */
	public Note getFirstNote() {
		// Builds the whole queue just to read its head; returns null when the page has no body
		// text.
		return getSpeakNotes().peek();
	}

	private static Note sentence(PageItem first, PageItem last, StringBuilder text, int chapterIndex, int pageStart, int pageStartIndex) {
		// The span runs from the first item's start offset in its paragraph to the last item's end
		// offset in its paragraph.
		Note note = new Note(first.getShowableIndex(), first.getStartIndexOfShowable(), last.getShowableIndex(),
				last.getEndIndexOfShowable(), chapterIndex, pageStart, pageStartIndex);
		// trim drops ASCII whitespace and control characters at both ends, but not full-width
		// spaces.
		note.setOriginalText(text.toString().trim());
		return note;
	}
}
