/*
 * Turns a book's chapters into rendered pages for the reader view, one full-screen bitmap per
 * page. Subclasses supply a chapter's raw text (getChapterContent) and cut it into showables
 * (parseShowables). loadChapter stores each chapter's showable list in a segment cache, either on
 * the caller's thread or on a PageLoadThread. getNextPageInfo, getPrePageInfo, getCurPageInfo and
 * getPageInfoAt all end in buildPageInfo. It lays out lines forward from the page end or backward
 * from the page start, and decides ad slots from shared counters. It then writes the new start and
 * end positions back, draws background, headings, body text and note underlines, and starts a
 * background load of the next chapter.
 */
package reader.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import ads.AdSlot2;
import ads.AdPlacements;

import common.BitmapUtil;
import common.DensityUtil;
import common.FileUtil;
import common.GsonUtil;
import common.StringUtil;

import exceptions.PaginationException;

import notch.ChapterSpaceHolder;
import notch.NotchSize;

import com.core.sdk.core.Logger;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.AdLayout;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.NoteHandler;
import com.pelverix.core.PageInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.core.ReadStyleConverter;
import com.pelverix.core.TextMeasure;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.model.FontStyles;
import com.pelverix.model.LayoutCursor;
import com.pelverix.model.Note;
import com.pelverix.model.NoteRegion;
import com.pelverix.model.TextMessage;
import com.pelverix.model.ThemeColors;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.SegmentCache;
import com.pelverix.util.UmdTextUtil;
import com.pelverix.util.old.CharUtil;

import com.ads.mediation.AdHandle;
import com.ads.mediation.AdInfo;
import com.ads.mediation.AdPlatform;
import com.ads.mediation.AdSize;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract page builder: subclasses must implement getChapterContent and parseShowables and may
 * override getPageOffset, getSyncStatus, onLayoutChanged and the discussion id getters. A position
 * is a pair (showable index, character offset inside that showable), kept separately for the first
 * character of the page and for the point where the next page begins.
 */
public abstract class PageBuilder implements PageProvider {

    /**
     * Worker used by an asynchronous loadChapter call; it parses one chapter off the calling
     * thread and stores the result in segmentCache.
     */
    public class PageLoadThread extends Thread {

        private int chapterIndex;

        public PageLoadThread(int chapterIndex) {
            this.chapterIndex = chapterIndex;
        }

        @Override
        public void run() {
            try {
                // buildShowableList returns the cached list when present and null for an
                // out-of-range index or an empty chapter list, in which case nothing is stored.
                ArrayList<PageItem> showableItems = buildShowableList(chapterIndex);
                if (showableItems != null) {
                    segmentCache.put(chapterIndex, showableItems);
                }
            } catch (Exception e) {
                // Failures are only reported; the chapter stays uncached, so a later synchronous
                // load will try again.
                reportError(e);
            } finally {
                // The key must be removed and waiters woken even on failure, because a synchronous
                // loadChapter for the same index waits on loadLock until the key disappears. This
                // block cannot run while another thread holds loadLock for a synchronous parse.
                synchronized (loadLock) {
                    loadingChapters.remove(chapterIndex + "");
                    loadLock.notifyAll();
                }
            }

        }
    }

    /**
     * 已经正在加载中的内容
     */
    private static ConcurrentHashMap<String, String> loadingChapters = new ConcurrentHashMap<>();

    /**
     * Static, so it is shared by all instances. loadingChapters keys carry only the chapter index,
     * so an in-flight load of an index makes an async loadChapter skip that index, and a sync one
     * wait, in every instance until it finishes.
     */
    private static Object loadLock = new Object();

    /**
     * Besides logging, buildPageInfo synchronizes on this string, so layout calls that lock the
     * same object run one at a time and do not interleave their updates of the position fields.
     */
    protected final String tag = PageBuilder.class.getSimpleName();


    final String[] fontNames;

    /**
     * Static page counter shared by all builders: each CURRENT or NEXT layout adds one, each
     * PREVIOUS layout takes one away but not below 1. The ad frequency checks in buildPageInfo
     * take it modulo the configured intervals.
     */
    private static volatile AtomicLong advCounter = new AtomicLong(0);

    /**
     * Supplies margins, font size, line spacing, indent setting and style data; replaced through
     * setReaderConfig, which also rebuilds bodyPaint.
     */
    private ReadStyle readerConfig = null;

    /**
     * Holds the current chapter index and the start position of the shown page; buildPageInfo
     * writes the start position back after every layout.
     */
    protected volatile ReadRecord readCursor = null;

    /**
     * Null until set by a subclass; most methods index into it without a null check, so it must be
     * filled before any page is requested.
     */
    protected volatile List<ChapterInfo> chapters = null;

    protected final Book bookSource;

    private volatile Context context = null;

    /**
     * Created lazily by getBodyPaint; splitText, drawNotes and the bold and note paints read this
     * field directly, so a page must have been built first, which assigns it.
     */
    private Paint bodyPaint = null;

    /**
     * 内容片段的分页缓存对象
     */
    protected final SegmentCache<ArrayList<PageItem>> segmentCache = new SegmentCache<>(3);

    /**
     * First showable of the current page; with startIndexOfShowable it is the page's first
     * character, and the end bound for a backward layout.
     */
    private int startShowableIndex = 0;

    private int startIndexOfShowable = 0;

    /**
     * Showable where the following page begins, paired with endIndexOfShowable. A forward layout
     * starts here. The pair (showable count, length of last showable) marks the end of the
     * chapter.
     */
    private int endShowableIndex = 0;

    private int endIndexOfShowable = 0;

    /**
     * Extra pixels added to the body line step in buildPageInfo, keyed by the label
     * FontStyles.getFontStyleLable returns; labels not in the map add nothing.
     */
    Map<String, Integer> fontSizeMap = null;

    /**
     * 笔记
     */
    private static LinkedHashMap<String, Note> noteMap = new LinkedHashMap<>();

    /**
     * Lets syncPosition copy the start position from readCursor only once; resetState clears it so
     * the next page request copies again.
     */
    private boolean initialized = false;

    /**
     * Set by a backward layout when a non-text block did not fit and the page start was placed on
     * it. While set, getPrePageInfo does not jump to the previous chapter at offset 0, and the
     * backward layout does not skip a block sitting exactly at the end position.
     */
    private boolean lastPageEmpty = false;

    /**
     * Size unit in pixels, about one dp: after initFontSizes it is the ceiling of one tenth of
     * 10dp in pixels. Most text sizes and gaps are multiples of it, for example the header text at
     * 13.3 units.
     */
    private int fontSizePx = 0;

    private final int layoutVersion;

    /**
     * 10dp in pixels but never below 30; it sizes the space kept free at the bottom of each page
     * and the ad slot room check.
     */
    private int lineSpacingPx = 0;

    /**
     * Static and lazily set to 102dp in pixels by getFixedHeight; the header line's width is
     * reduced by this amount.
     */
    private static volatile int fixedHeightPx = 0;

    /**
     * 是否已插入广告
     */
    private volatile AtomicBoolean insertAdvFlag = new AtomicBoolean(false);

    /**
     * 在插入广告之后，翻页的次数
     */
    private volatile AtomicLong insertAdvCount = new AtomicLong(0);

    /**
     * 是否广告待插入
     */
    private volatile AtomicBoolean advPendingFlag = new AtomicBoolean(false);

    /**
     * 待插入时的翻页次数
     */
    private volatile AtomicLong advPendingCount = new AtomicLong(0);

    /**
     * Used only for EPUB books to measure and load embedded blocks; while it is null, EPUB
     * non-text blocks measure as 0 high and are skipped by the forward layout.
     */
    protected UmdTextUtil epubLoader = null;

    /**
     * Copy of the position of the most recently built page; getPageInfoAt uses it to return to
     * that page after laying out another one.
     */
    private Note lastPosition = null;

    private final int COLOR_NORMAL = ThemeColors.GLOBAL_COLOR;

    private final int COLOR_MODIFIED = ThemeColors.GLOBAL_COLOR;

    /**
     * The color constants are ARGB ints passed directly to Paint.setColor for night and day text,
     * headings, header line and note marks.
     */
    private final int NIGHT_BODY_COLOR = -8421505;

    private final int DAY_TITLE_COLOR = -8361899;

    private final int NIGHT_TITLE_COLOR = -10198173;

    private final int DAY_SMALL_COLOR = -5987425;

    private final int NIGHT_SMALL_COLOR = -13948117;

    private final int DAY_NOTE_COLOR = -17920;

    private final int NIGHT_NOTE_COLOR = -14005644;

    public Book getBookSource() {
        return bookSource;
    }

    /**
     * Returns 0 rather than failing while no chapter list has been set.
     */
    public int getChapterCount() {
        return chapters != null ? chapters.size() : 0;
    }

    /**
     * resetState runs before the fields are assigned, so an onLayoutChanged override sees null
     * context and config here. In Java, such an override also runs before the subclass's own
     * fields are initialized.
     */
    public PageBuilder(Context context, ReadStyle readerConfig, ReadRecord readCursor, Book bookSource) {
        this.layoutVersion = 2;
        this.fontNames = new String[]{"52", "51", "53", "3", "11", "12", "4"};
        initAdvFlags();
        resetState();
        this.context = context;
        this.readerConfig = readerConfig;
        this.readCursor = readCursor;
        this.bookSource = bookSource;
        // fontSizePx is still 0 at this point, so it is set to 1dp in pixels, and the map values
        // below are computed from that value before initFontSizes replaces it.
        if (fontSizePx == 0) {
            fontSizePx = DensityUtil.dip2px(SupperApplication.getInstance(), 1.0f);
        }
        // Per-font extra line step: the value found for the active style label is added to the
        // body line step si in buildPageInfo.
        fontSizeMap = new HashMap<>();
        fontSizeMap.put("方正宋刻本秀楷体", fontSizePx * 2);
        fontSizeMap.put("方正萤雪体", fontSizePx * 2);
        fontSizeMap.put("方正龙爪体", fontSizePx);
        fontSizeMap.put("方正喵呜体", fontSizePx * 3);
        fontSizeMap.put("方正书宋体", fontSizePx * 3);
        fontSizeMap.put("方正仿宋体", fontSizePx * 3);
        fontSizeMap.put("方正楷体", fontSizePx * 4);
        fontSizeMap.put("方正黑体", fontSizePx * 3);
        fontSizeMap.put("默认", 0);
        // lineSpacingPx is 0 here, so initFontSizes always recomputes both sizes during
        // construction.
        initFontSizes();
    }

    /**
     * Derives both units from 10dp: at density 3, lineSpacingPx is 30 and fontSizePx is
     * ceil(30/10) = 3. At density 2, lineSpacingPx is first 20, fontSizePx becomes 2, and
     * lineSpacingPx is then raised to 30.
     */
    private void initFontSizes() {
        if (fontSizePx == 0 || lineSpacingPx == 0) {
            lineSpacingPx = DensityUtil.dip2px(SupperApplication.getInstance(), 10.0f);
            fontSizePx = (int) Math.ceil((float) lineSpacingPx / 10);
            if (lineSpacingPx < 30) {
                lineSpacingPx = 30;
            }
        }
    }

    public Context getContext() {
        return context;
    }



    /**
     * Zeroes all four position fields before copying the new start position, so the end position
     * is (0,0) until the next layout. The initialized flag is not touched.
     */
    @Override
    public void setReadCursor(ReadRecord readCursor) {
        resetPosition();
        this.readCursor = readCursor;
        this.startShowableIndex = readCursor.getStartShowableIndex();
        this.startIndexOfShowable = readCursor.getStartIndexOfShowable();
    }

    /**
     * Returns null at the very end of the book; otherwise it lays out the page starting at the
     * current end position, moving to the next chapter first when the end position is at the
     * chapter end.
     */
    @Override
    public PageInfo getNextPageInfo() throws Exception {
        syncPosition();
        PageInfo pi;
        if (isAtEnd()) {
            pi = null;
        } else {
            int curChapterIndex = readCursor.getChapterIndex();
            ArrayList<PageItem> showableItems = segmentCache.get(curChapterIndex);
            // A missing or empty list for the current chapter is loaded synchronously on this
            // thread before its size is read.
            if (showableItems == null || showableItems.size() == 0) {
                loadChapter(true, curChapterIndex, "b1");
                showableItems = segmentCache.get(curChapterIndex);
            }
            int curShowableSize = showableItems.size();
            // True when the end position is the chapter-end pair buildPageInfo writes, because
            // both comparisons are made against the last showable. Example: with 40 showables and
            // a last showable of 12 characters, an end of (40, 12) passes.
            if (endShowableIndex >= curShowableSize - 1 && endIndexOfShowable >= currentShowableLength() - 1) {
                curChapterIndex++;
                showableItems = segmentCache.get(curChapterIndex);
                if (showableItems == null) {
                    loadChapter(true, curChapterIndex, "b2");
                    showableItems = segmentCache.get(curChapterIndex);
                }
                // The cursor moves to the next chapter and all positions reset to (0,0), so the
                // layout below starts at that chapter's first showable.
                readCursor.setChapterIndex(curChapterIndex);
                resetPosition();
            }
            // NEXT lays out forward from the end position of the previous page; it also increments
            // the page ad counter.
            pi = buildPageInfo(endShowableIndex, endIndexOfShowable, SimpleReaderView.PageMode.NEXT);
            if (pi == null) {
                throw new Exception("getPageInfo pi is null by getNextPageInfo");
            }
            // Reading time is counted only on forward page turns.
            accumulateReadTime();
        }
        return pi;
    }

    /**
     * Zeroes both the start and end positions, which a layout then reads as the chapter's first
     * character.
     */
    private void resetPosition() {
        this.startShowableIndex = 0;
        this.startIndexOfShowable = 0;
        this.endShowableIndex = 0;
        this.endIndexOfShowable = 0;
    }

    /**
     * Returns null at the very start of the book; otherwise it lays out the page that ends where
     * the current page starts, switching to the previous chapter when the current page starts at
     * its first character.
     */
    @Override
    public PageInfo getPrePageInfo() throws Exception {
        syncPosition();
        PageInfo pi;
        if (isAtStart()) {
            pi = null;
        } else {
            int curChapterIndex = readCursor.getChapterIndex();
            int nextChapterIndex = curChapterIndex - 1;
            ArrayList<PageItem> showableItems = segmentCache.get(curChapterIndex);
            if (showableItems == null || showableItems.size() == 0) {
                loadChapter(true, curChapterIndex, "b3");
            }
            // 上一页
            if (!lastPageEmpty && startShowableIndex == 0 && startIndexOfShowable == 0) {
                showableItems = segmentCache.get(nextChapterIndex);
                if (showableItems == null) {
                    loadChapter(true, nextChapterIndex, "b4");
                    showableItems = segmentCache.get(nextChapterIndex);
                }
                // nextChapterIndex holds the previous chapter's index here, one less than the
                // current one.
                this.readCursor.setChapterIndex(nextChapterIndex);
                this.startShowableIndex = showableItems.size() - 1;
                this.startIndexOfShowable = currentShowableLength();
            }
            // With PREVIOUS, buildPageInfo treats this position as the page end and computes the
            // start by laying lines backward.
            pi = buildPageInfo(this.startShowableIndex, this.startIndexOfShowable, SimpleReaderView.PageMode.PREVIOUS);
            if (pi == null) {
                throw new Exception("getPageInfo pi is null by getPrePageInfo");
            }
        }
        return pi;
    }

    /**
     * Seeds the start position from readCursor only on the first call after construction or
     * resetState, so later calls keep positions set by layouts.
     */
    private void syncPosition() {
        if (!initialized) {
            this.startShowableIndex = readCursor.getStartShowableIndex();
            this.startIndexOfShowable = readCursor.getStartIndexOfShowable();
            initialized = true;
        }
    }

    /**
     * Rebuilds the page starting at the position stored in readCursor, not the in-memory fields;
     * CURRENT sets both start and end to that position before laying forward.
     */
    @Override
    public PageInfo getCurPageInfo() throws Exception {
        syncPosition();
        PageInfo pi = buildPageInfo(readCursor.getStartShowableIndex(), readCursor.getStartIndexOfShowable(), SimpleReaderView.PageMode.CURRENT);
        if (pi == null) {
            throw new Exception("getPageInfo pi is null by getCurPageInfo");
        }
        return pi;
    }

    /**
     * Lays out the page at another record's chapter and start position. With restorePosition the
     * previous page's positions are reinstated afterwards, so the reader's own position is
     * unchanged.
     */
    public PageInfo getPageInfoAt(ReadRecord readCursor, boolean restorePosition) throws Exception {
        syncPosition();
        Note lastPos = null;
        if (restorePosition) {
            lastPos = getLastPosition().clone();
        }
        int lastStartShowableIndex = readCursor.getStartShowableIndex();
        int lastStartIndexOfShowable = readCursor.getStartIndexOfShowable();
        // Only the chapter index is copied into this builder's cursor; the start position is
        // passed straight to buildPageInfo, which then writes it into the cursor.
        this.readCursor.setChapterIndex(readCursor.getChapterIndex());
        PageInfo pi = buildPageInfo(lastStartShowableIndex, lastStartIndexOfShowable, SimpleReaderView.PageMode.CURRENT);

        // 返回原来的位置
        if (restorePosition && lastPos != null) {
            restorePosition(lastPos);
        }
        return pi;
    }

    /**
     * Builds the body text paint from the current style on first use and reuses it;
     * setReaderConfig replaces it.
     */
    public Paint getBodyPaint() {
        if (bodyPaint == null) {
            bodyPaint = TextMeasure.createPaint(readerConfig, context);
        }
        return bodyPaint;
    }

    /**
     * A null config is ignored. Cached pages are not cleared here, so existing page breaks remain
     * until resetState is called.
     */
    public void setReaderConfig(ReadStyle readerConfig) {
        if (readerConfig != null) {
            this.readerConfig = readerConfig;
            bodyPaint = TextMeasure.createPaint(this.readerConfig, context);
            onLayoutChanged();
        }
    }


    /**
     * True only at the first character of the first chapter.
     */
    public boolean isAtStart() {
        return readCursor.getChapterIndex() == 0 && startShowableIndex == 0 && startIndexOfShowable == 0;
    }

    /**
     * True when the current chapter is the last one and the end position is at or past its last
     * character. It returns false while the current chapter is not cached. Example: 10 chapters,
     * current index 9, 25 showables, end (25, 12) with a 12-character last showable gives true.
     */
    public boolean isAtEnd() {
        boolean result = false;
        int last = chapters.size();
        int curChapterIndex = readCursor.getChapterIndex();
        ArrayList<PageItem> tmp = segmentCache.get(curChapterIndex);
        if (tmp != null) {
            int last_1 = tmp.size();
            result = curChapterIndex >= --last && endShowableIndex >= --last_1 && endIndexOfShowable >= currentShowableLength() - 1;
        }
        return result;
    }

    public boolean isFirstChapter() {
        return readCursor.getChapterIndex() == 0;
    }

    /**
     * Also true when the index is beyond the list.
     */
    public boolean isLastChapter() {
        int currentChapterIndex = readCursor.getChapterIndex();
        return currentChapterIndex >= chapters.size() - 1;
    }

    public ReadRecord getReadCursor() {
        return readCursor;
    }

    /**
     * Clears cached layouts and reading time, and makes the next page request re-read the start
     * position from readCursor.
     */
    public void resetState() {
        initialized = false;
        segmentCache.clear();
        onLayoutChanged();
        // 重置阅读时间
        resetReadTime();
        // readTimeLock also holds the total of accumulated reading milliseconds, which is zeroed
        // here.
        readTimeLock.set(0L);
    }

    /**
     * Hook with no behaviour here, called on every reset and style change.
     */
    public void onLayoutChanged() {

    }

    public ReadStyle getReaderConfig() {
        return readerConfig;
    }

    public List<ChapterInfo> getChapters() {
        return chapters;
    }

    /**
     * Clamps the index into [0, size - 1]. If the index is already loading, an async call returns at
     * once, and a sync call waits for that load to end and then loads the chapter itself. A sync load
     * parses on the caller's thread while holding loadLock, which blocks other loads and the
     * worker threads' cleanup. Only fs[0] is used, and only for the log.
     */
    protected final void loadChapter(boolean sync, int chapterIndex, String... fs) throws Exception {
        synchronized (loadLock) {
            // With an empty chapter list both clamps leave the index at -1, which
            // buildShowableList rejects, so nothing is cached.
            if (chapterIndex <= 0) {
                chapterIndex = 0;
            }
            if (chapterIndex >= chapters.size()) {
                chapterIndex = chapters.size() - 1;
            }
            String _chapterIndex = chapterIndex + "";
            // notifyAll is sent when any chapter finishes, so the loop checks again for this
            // chapter's own key before going on.
            while (sync && loadingChapters.containsKey(_chapterIndex)) {
                loadLock.wait();
            }
            // After the wait, a synchronous call always finds the key absent; an asynchronous call
            // skips the index when it is already loading.
            if (!loadingChapters.containsKey(_chapterIndex)) {
                loadingChapters.put(_chapterIndex, "");
                String from = "";
                if (fs != null && fs.length > 0) {
                    from = "from=" + fs[0];
                }
                Logger.e("TAG_FILTER_BY_LOAD_CHAPTER", "cutShowableList(" + chapterIndex + "," + getChapterTitle(chapterIndex) + ")" + from);
                if (sync) {
                    try {
                        ArrayList<PageItem> showableItems = buildShowableList(chapterIndex);
                        if (showableItems != null) {
                            segmentCache.put(chapterIndex, showableItems);
                        }
                    } finally {
                        // The key is added and removed within a single hold of loadLock, so no
                        // waiter can be blocked on it and no notify is needed. A parse failure
                        // still propagates to the caller.
                        loadingChapters.remove(_chapterIndex);
                    }
                } else {
                    // The thread is started while loadLock is held; its cleanup block waits for
                    // this method to return.
                    new PageLoadThread(chapterIndex).start();
                }
            }
        }
    }

    /**
     * Always prints the trace, but forwards to the reading screen's listener only for online
     * books. A PaginationException is forwarded only when it is about the chapter being read, so
     * failed background loads of other chapters stay silent. Errors raised by the listener are
     * caught and printed.
     */
    public void reportError(Throwable e) {
        e.printStackTrace();
        if (bookSource.getBookType() == Book.BookType.ONLINE) {
            try {
                NoteHandler h = BookReadingActivityNew.getFirstListener();
                if (h != null) {
                    if (e instanceof PaginationException) {
                        if (((PaginationException) e).getChapterIndex() == getReadCursor().getChapterIndex()) {
                            h.onException(e);
                        }
                    } else {
                        h.onException(e);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns the cached list for a cached chapter instead of parsing again, so a background load
     * racing a synchronous one reuses the first result.
     */
    private final ArrayList<PageItem> buildShowableList(int chapterIndex) throws Exception {
        ArrayList<PageItem> result = null;
        if (chapters == null || chapters.size() == 0) {
        } else if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
        } else {
            if (segmentCache != null && segmentCache.contains(chapterIndex)) {
                result = segmentCache.get(chapterIndex);
            } else {
                if (chapterIndex >= chapters.size()) {
                    chapterIndex = chapters.size() - 1;
                }
                // The subclass fetches the raw text and parses it into showables; both may throw,
                // and the exception reaches loadChapter's caller or PageLoadThread.
                result = parseShowables(getChapterContent(chapterIndex), chapterIndex);
            }

        }
        return result;
    }

    /**
     * Returns the text of the last showable of the current chapter, whatever the end position
     * points at. The chapter must be cached; an empty list throws.
     */
    private final String currentShowableText() {
        String result = null;
        int curChapter = readCursor.getChapterIndex();
        ArrayList<PageItem> tmp = segmentCache.get(curChapter);
        int curShowableSize = tmp.size();
        if (curShowableSize == 0) {
            throw new RuntimeException("curShowableSize is zero");
        }
        result = tmp.get(curShowableSize - 1).getContent();
        return result;
    }

    /**
     * Its length is the character offset used for the chapter-end pair, for example 12 for a last
     * showable of 12 characters.
     */
    private final int currentShowableLength() {
        return currentShowableText().length();
    }

    private final int sumContentLength(List<PageItem> items) {
        int r = 0;
        for (PageItem i : items) {
            r += i.getContent().length();
        }
        return r;
    }

    /**
     * Breaks str into lines with bodyPaint by the same rules as the layout loops, without drawing,
     * and returns TextItems whose offsets count from the start of str. The backward layout uses it
     * to redo an overflowing block from its first line, so the kept lines match how a forward
     * layout would break them.
     */
    private List<PageItem> splitText(String str, int hardLimit, int ci) {
        List<PageItem> result = new ArrayList<PageItem>();
        float[] measureAfterSize = {1.0f};
        int total = 0;
        int lineSize;
        // breakText writes the measured width into measureAfterSize, so a zero-width result also
        // ends the loop.
        for (int end = 0; measureAfterSize[0] > 0 && end < str.length(); end += lineSize) {
            int charSize = bodyPaint.breakText(str, end, str.length(), true, hardLimit, measureAfterSize);
            if (charSize <= 0) break;
            int nextIndex = charSize + end;
            // When the character just after the break is one of the listed punctuation marks, the
            // line gives up its last character. Example: if "ab，" is next and only "ab" fits, the
            // line becomes "a" and "b，" starts the next line.
            if (nextIndex < str.length()) {
                String punctuation = str.substring(nextIndex, nextIndex + 1);
                if (punctuation != null && (punctuation.equals("，") || punctuation.equals("。") || punctuation.equals("；")
                        || punctuation.equals("、") || punctuation.equals("！") || punctuation.equals("？")
                        || punctuation.equals("”") || punctuation.equals(".") || punctuation.equals(","))) {
                    lineSize = charSize - 1;
                } else {
                    lineSize = charSize;
                }

                // When the next character is whitespace, up to 20 trailing whitespace characters
                // are removed from the line; they then begin the following line, since end
                // advances by lineSize.
                if (punctuation != null && punctuation.toCharArray().length == 1 && CharUtil.isSpace(punctuation.toCharArray()[0])) {
                    // 去除空格
                    int count = 0;
                    for (; count < 20 && lineSize > 0; lineSize--) {
                        count++;
                        String p2 = str.substring(nextIndex - 1, nextIndex);
                        if (p2.toCharArray().length != 1 || !CharUtil.isSpace(p2.toCharArray()[0])) {
                            break;
                        }
                        nextIndex--;
                    }
                }
            } else {
                lineSize = charSize;
            }
            // If shortening reduced the line to nothing, the full measured length is used so the
            // loop still advances.
            if (lineSize <= 0 && charSize != 0) {
                lineSize = charSize;
            }
            total += lineSize;
            String temp = str.substring(end, end + lineSize);
            TextItem tt = new TextItem(temp);
            // The chapter index comes from readCursor; ci is the showable index inside that
            // chapter.
            tt.setChapterIndex(getReadCursor().getChapterIndex());
            tt.setShowableIndex(ci);
            // Offsets accumulate across lines: lines of 12 and 10 characters get the ranges [0,12)
            // and [12,22).
            tt.setStartIndexOfShowable(total - lineSize);
            tt.setEndIndexOfShowable(total);
            result.add(tt);
        }
        return result;
    }

    /**
     * A new chapter-tail ad slot may be reserved when no ad has been inserted yet, or when at
     * least two layouts have run since the last insertion. Example: inserted during page N, the
     * count is 1 on N+1 and 2 on N+2, so N+2 may reserve again.
     */
    private boolean canInsertAdv() {
        return !insertAdvFlag.get() || insertAdvCount.get() > 1;
    }

    /**
     * Called after a chapter-tail ad slot is reserved; it starts counting layouts since the
     * reservation and clears the inserted state.
     */
    private void armAdvFlags() {
        advPendingFlag.set(true);
        advPendingCount.set(0);
        insertAdvFlag.set(false);
    }

    /**
     * Returns false only when a tail slot is armed and exactly one layout has run since. Thus the
     * page ad check is skipped only on the page built right after the page where the slot was
     * reserved.
     */
    private boolean isAdvPending() {
        return !advPendingFlag.get() || advPendingCount.get() != 1;
    }

    /**
     * Called when a page ad handle was available; it starts the count that canInsertAdv checks and
     * drops any armed tail slot.
     */
    private void markAdvInserted() {
        insertAdvFlag.set(true);
        insertAdvCount.set(0);
        advPendingFlag.set(false);
    }

    private void initAdvFlags() {
        advPendingFlag.set(false);
        advPendingCount.set(0);
        insertAdvFlag.set(false);
        insertAdvCount.set(0);
    }

    /**
     * 章节中间卡片广告的数据：中间卡片广告的一条，带上排版定下的位置（AdSize 的 width 为顶边）和高度；
     * 没有广告时为 null
     */
    private AdInfo getMiddleCardAdInfo(int top, int height) {
        // Builds a new AdInfo through a Gson round trip with a replaced "size" object, so the info
        // held by the handle is not changed.
        AdHandle handle = MainActivity.getMiddleCardAdHandle();
        AdInfo info = handle != null ? handle.getInfo() : null;
        if (info == null) {
            return null;
        }
        JsonObject json = GsonUtil.getGson().toJsonTree(info).getAsJsonObject();
        JsonObject size = new JsonObject();
        size.addProperty("width", top);
        size.addProperty("height", height);
        json.add("size", size);
        return GsonUtil.getGson().fromJson(json, AdInfo.class);
    }

    /**
     * The base value 0 makes buildPageInfo's cl_un_adtipsby true, which turns off every ad path. A
     * subclass enables ads by returning a positive value or -1024.
     */
    public int getPageOffset(Book book, ChapterInfo chapter) {
        return 0;
    }

    /**
     * Lays out and draws one page for the current chapter. pageIndex picks the direction: PREVIOUS
     * treats the given position as the page end, and the others treat it as the page start. The
     * method updates the four position fields, readCursor's start, lastPosition and the ad state.
     * The returned PageInfo holds items, note regions, flags and the bitmap.
     */
    private PageInfo buildPageInfo(int showableIndex, int indexOfShowable, SimpleReaderView.PageMode pageIndex) throws Exception {
        synchronized (tag) {
            long startTime = System.currentTimeMillis();
            int curr_chapter = readCursor.getChapterIndex();
            // A layout needs the current chapter's showables, so they are loaded synchronously if
            // missing.
            if (!segmentCache.contains(curr_chapter)) {
                loadChapter(true, curr_chapter, "b5");
            }
            // Backward layout: only the end is fixed, and the loop below finds the start.
            // Otherwise start and end begin at the same point, and the forward loop moves the end.
            if (pageIndex == SimpleReaderView.PageMode.PREVIOUS) {
                endShowableIndex = showableIndex;
                endIndexOfShowable = indexOfShowable;
            } else {
                startShowableIndex = showableIndex;
                startIndexOfShowable = indexOfShowable;
                endShowableIndex = showableIndex;
                endIndexOfShowable = indexOfShowable;
            }

            // Assigns the field as well, which splitText and drawNotes read directly.
            bodyPaint = getBodyPaint();
            if (ReadStyle.isNightMode()) {
                bodyPaint.setColor(NIGHT_BODY_COLOR);
            } else {
                com.pelverix.model.ReadStyle rs = ReadStyleConverter.toModel(readerConfig.getStyleData());
                if (rs != null) {
                    bodyPaint.setColor(rs.getTextColor());
                }
            }
            Paint.FontMetrics metrics_ori = TextMeasure.getMetrics(bodyPaint);
            // Only CURRENT and NEXT layouts advance the page ad counter; backward layouts take one
            // away but never below 1.
            if (SimpleReaderView.PageMode.CURRENT == pageIndex || SimpleReaderView.PageMode.NEXT == pageIndex) {
                advCounter.incrementAndGet();
            } else if (SimpleReaderView.PageMode.PREVIOUS == pageIndex) {
                if (advCounter.get() > 1) {
                    advCounter.decrementAndGet();
                }
            }

            // smallPaint draws the header line with the chapter title at 13.3 units; bigPaint
            // draws chapter heading lines in bold at 25 units. Both take the body typeface.
            Paint smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            smallPaint.setTextSize(fontSizePx * 13.3f);
            smallPaint.setColor(ReadStyle.isNightMode() ? NIGHT_SMALL_COLOR : DAY_SMALL_COLOR);
            smallPaint.setTypeface(bodyPaint.getTypeface());

            Paint bigPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            bigPaint.setTextSize(fontSizePx * 25.0f);
            bigPaint.setFakeBoldText(true);
            bigPaint.setColor(ReadStyle.isNightMode() ? NIGHT_TITLE_COLOR : DAY_TITLE_COLOR);
            bigPaint.setTypeface(bodyPaint.getTypeface());


            Paint.FontMetrics smallMetrics = smallPaint.getFontMetrics();
            Paint.FontMetrics bigMetrics = bigPaint.getFontMetrics();

            // Header text height; it is added to the top margin and subtracted again when item
            // start Y values are recorded.
            int height = (int) TextMeasure.getTextHeight(smallMetrics);

            int cl_title_height = (int) TextMeasure.getTitleHeight(metrics_ori);
            int cl_content_height = (int) TextMeasure.getLineHeight(metrics_ori);
            int cl_glob_trans_height = (int) TextMeasure.getLineSpacing(metrics_ori, 1.0f);
            int cl_shadow_padding = readerConfig.getMarginBottom();
            int cl_bin_cj = getPageOffset(bookSource, getChapter(curr_chapter));

            // Ads of all kinds are considered only when this is false, that is when getPageOffset
            // returns a positive value or -1024.
            boolean cl_un_adtipsby = (cl_bin_cj != -1024 && cl_bin_cj <= 0);

            boolean cl_show_store = false;

            // cl_show_store becomes true when the account's banner slot selects an ad platform
            // other than none; it enlarges the space kept free at the bottom.
            AdPlacements ps = AccountUtils.getAdPlacements();

            if (ps != null) {
                AdSlot2 banner = ps.getBanner();
                AdSlot2.AdSelection selection = null;
                if (banner != null) {
                    selection = banner.calc();
                }
                if (selection != null && selection.getAdv_type() != AdPlatform.none) {
                    cl_show_store = true;
                }
            }

            // Bottom offset is 2.8 line spacings, plus two more when a banner can show and ads are
            // on. Example with lineSpacingPx 30: 84 px, or 144 px with a banner.
            int cl_ttile_ofset;
            if (!cl_un_adtipsby && cl_show_store) {
                cl_ttile_ofset = Math.round(lineSpacingPx * 2.8f) + lineSpacingPx * 2;
            } else {
                cl_ttile_ofset = Math.round(lineSpacingPx * 2.8f);
            }
            // 页面底部需要保留的高度
            int cl_total_title_height = cl_ttile_ofset + cl_shadow_padding + cl_title_height;

            int contentWidth = SupperApplication.getScreenWidth() - (readerConfig.getMarginLeft() + readerConfig.getMarginRight());
            NotchSize notchSize = ChapterSpaceHolder.getNotchSize(SupperApplication.getInstance());
            int notchSizeHeight = notchSize != null ? notchSize.getHeight() : 0;
            // Text starts below the top margin, the header text height and any display notch
            // height.
            int marginTop = readerConfig.getMarginTop() + height + notchSizeHeight;

            // cursor tracks the current Y during layout (getSy); it is reset at the start of each
            // heading and when drawing begins.
            LayoutCursor cursor = new LayoutCursor();

            PageInfo pageInfo = new PageInfo();

            pageInfo.setChapterId(getChapterId(curr_chapter));
            try {
                if (bookSource.isOnLineBook()) {
                    pageInfo.setOnlineChapter(chapters.get(curr_chapter).getOnlineChapter());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            pageInfo.setSpacing((float) cl_glob_trans_height);
            pageInfo.setTitleSpacing((int) TextMeasure.getLineSpacing(getBoldPaint().getFontMetrics(), 1.0f));
            pageInfo.setAscent((float) cl_content_height);
            pageInfo.setContentWidth((float) contentWidth);
            pageInfo.setMarginLeft(readerConfig.getMarginLeft());
            pageInfo.setMarginRight(readerConfig.getMarginRight());
            pageInfo.setBookTitle(bookSource.getBookTitle());
            pageInfo.setBookAuthor(bookSource.getBookAuthor());
            pageInfo.setChapterTitle(getChapterTitle(curr_chapter));
            pageInfo.setNextChapterTitle(getChapterTitle(curr_chapter + 1));
            int screenHeight = SupperApplication.getScreenHeight();
            int smallFontHeight = Math.round(TextMeasure.getTextHeight(smallMetrics));
            int edgeFontHeight = Math.round(TextMeasure.getTextHeight(bigMetrics));
            int commonFontHeight = Math.round(TextMeasure.getTextHeight(metrics_ori));
            // Layout steps in pixels: pi is the gap under the header line, pe the gap after a
            // heading's last line, sp the gap between heading lines, si the step per body line and
            // paraGap the step between blocks.
            int pi = fontSizePx * 17;

            int pe = fontSizePx * 60 - (int) (bigMetrics.descent * 0.66f) - fontSizePx * 2;
            // Both paddings grow with the configured font size and are 0 at size 54; see
            // calcPaddingX and calcPaddingY for examples.
            int paddingX = calcPaddingX(readerConfig.getFontSize());
            int paddingY = calcPaddingY(readerConfig.getFontSize());
            // Example with font size 60: paddingX 6, so si = 6 + line height − descent + 42, plus
            // the line spacing and font adjustments below.
            int si = paddingX + cl_content_height - (int) (metrics_ori.descent);
            si += 42;
            si += calcBaselineAdjust(readerConfig.getLineSpacing());
            String lable = FontStyles.getFontStyleLable(readerConfig);
            if (fontSizeMap.containsKey(lable)) {
                int adj = fontSizeMap.get(lable);
                si += adj;
            }
            int sp = fontSizePx * 10;

            // Example: font size 60 gives paddingY 12 and a paragraph gap of 80 px.
            int paraGap = paddingY + 68;

            /**
             * 处理章节名
             */
            List<PageItem> titleItems = new ArrayList<>();
            // Line type 1 is the header line drawn in smallPaint at the top of every page; type 2
            // lines are chapter heading lines added when a heading showable is laid out.
            TextItem title01 = new TextItem(getCurChapterTitle());
            title01.setLineType(1);
            titleItems.add(title01);
            // Start Y for body text when the page has no chapter heading: below the top margin,
            // one content line and the header gap.
            cursor.reset(marginTop);
            cursor.increment(cl_content_height);
            cursor.increment(pi);
            // Both counters advance on every layout while their flag is set; canInsertAdv and
            // isAdvPending compare them.
            if (insertAdvFlag.get()) {
                insertAdvCount.incrementAndGet();
            }
            if (advPendingFlag.get()) {
                advPendingCount.incrementAndGet();
            }
            boolean advInserted = false;
            // Page ad choice. adv is true when the configured interval is 0 or less, or when the
            // counter is a multiple of interval + 1. Example: interval 4 gives pages 5, 10, 15.
            if (!cl_un_adtipsby && isAdvPending()) {
                int showCount = AccountUtils.getUploadConfig().getA23();
                long pageIndexCount = advCounter.get();
                boolean adv = (showCount <= 0 ? true : (pageIndexCount % (showCount + 1)) == 0);
                int showVideo = AccountUtils.getUploadConfig().getA24();
                // Video ad when the counter has reached the video setting and is a multiple of
                // (interval + 1) × (video + 1). Example: interval 4, video 2 → every 15th page. If
                // no video handle exists, counter 15 falls back to a page ad because 15 is a
                // multiple of 5.
                boolean insertVideoAdv = pageIndexCount >= showVideo && (showCount + 1) * (showVideo + 1) != 0 ? (pageIndexCount % ((showCount + 1) * (showVideo + 1))) == 0 : false;
                AdHandle ar = null;
                if (insertVideoAdv) {
                    // 插入视频广告
                    ar = MainActivity.getVideoAdHandle();
                    if (ar != null) {
                        pageInfo.setVideoInserted(true);
                    } else if (adv) {
                        ar = MainActivity.getPageAdHandle();
                    }
                } else if (adv) {
                    ar = MainActivity.getPageAdHandle();
                }
                if (ar != null) {
                    AdInfo adInfo = ar.getInfo();
                    if (adInfo != null) {
                        String advContent = GsonUtil.getGson().toJson(adInfo);
                        // The ad travels as a JSON string in a TextMessage item. The forward
                        // layout then ends the page right after any heading, so the ad page shows
                        // no body text.
                        pageInfo.getItems().add(new TextMessage(advContent));
                        advInserted = true;
                        Logger.e(tag, "getPageInfo(),need_insert_video=" + insertVideoAdv + ",need_insert_" +
                                "adv=" + adv + ",adv_index=" + pageIndexCount + ",pageIndex=" + pageIndex.name());
                    } else {
                        Logger.e(tag, "getPageInfo(),ar.getAdvertEntity() is null");
                    }
                    // Ad state is marked inserted whenever a handle exists, even when its info was
                    // null and nothing was added.
                    markAdvInserted();
                } else {
                    if (insertVideoAdv || adv) {
                        Logger.e(tag, "getPageInfo(),ar is null,need_insert_video=" + insertVideoAdv + ",need_i" +
                                "nsert_adv=" + adv + ",adv_index=" + pageIndexCount + ",pageIndex=" + pageIndex.name());
                    }
                }
            }
            // Walks showables from the end index toward index 0. It collects each block's lines in
            // its own list and stops when the page is full. The lists are added in reverse
            // afterwards, so items end up in reading order.
            if (pageIndex == SimpleReaderView.PageMode.PREVIOUS) {
                ArrayList<List<PageItem>> lists = new ArrayList<>();
                ArrayList<PageItem> shows = getCurShowables();
                int i = endShowableIndex;
                start:
                while (i >= 0 && i < shows.size()) {
                    //==-处理上一章
                    if (shows.get(i).getCt() == 3) {
                        titleItems.clear();
                        TextItem tt = ((TextItem) (shows.get(i)));
                        tt.setLineType(1);
                        titleItems.add(tt);
                        cursor.reset(marginTop);
                        cursor.increment(edgeFontHeight);
                        cursor.increment(pi);
                        String s = getCurChapterTitle();
                        int indexStart = 0;
                        if (i == endShowableIndex) {
                            if (endIndexOfShowable >= s.length()) {
                                indexStart = s.length();
                            } else {
                                indexStart = endIndexOfShowable;
                            }
                            s = s.substring(indexStart);
                        }
                        float[] measureAfterSize = {1.0f};
                        int end = 0;
                        int offset = indexStart;
                        while (measureAfterSize[0] > 0 && end < s.length()) {
                            int charSize = bigPaint.breakText(s, end, s.length(), true, contentWidth, measureAfterSize);
                            if (charSize <= 0) break;
                            int nextIndex = charSize + end;
                            int lineSize;
                            if (nextIndex < s.length()) {
                                String punctuation = s.substring(nextIndex, nextIndex + 1);
                                if (punctuation != null && (punctuation.equals("，") || punctuation.equals("。") || punctuation.equals("；")
                                        || punctuation.equals("、") || punctuation.equals("！") || punctuation.equals("？")
                                        || punctuation.equals("”") || punctuation.equals(".") || punctuation.equals(","))) {
                                    lineSize = charSize - 1;
                                } else {
                                    lineSize = charSize;
                                }

                                if (punctuation != null && punctuation.toCharArray().length == 1 && CharUtil.isSpace(punctuation.toCharArray()[0])) {
                                    // 去除空格
                                    int count = 0;
                                    for (; count < 20 && lineSize > 0; lineSize--) {
                                        count++;
                                        String p2 = s.substring(nextIndex - 1, nextIndex);
                                        if (p2.toCharArray().length != 1 || !CharUtil.isSpace(p2.toCharArray()[0])) {
                                            break;
                                        }
                                        nextIndex--;
                                    }
                                }
                            } else {
                                lineSize = charSize;
                            }
                            if (lineSize > 0 || charSize == 0) {
                                charSize = lineSize;
                            }
                            int lineEnd = offset + charSize;
                            String temp = s.substring(end, end + charSize);
                            TextItem cat = new TextItem(temp);
                            cat.setLineType(2);
                            cat.setChapterIndex(getReadCursor().getChapterIndex());
                            cat.setShowableIndex(i);
                            cat.setStartIndexOfShowable(lineEnd - charSize);
                            cat.setEndIndexOfShowable(lineEnd);
                            titleItems.add(cat);
                            end += charSize;
                            // The last heading line, or one that ends one character before the
                            // end, is followed by the larger gap pe; earlier lines use sp.
                            if (s.equals(temp)) {
                                cursor.increment(cl_content_height);
                                cursor.increment(pe);
                            } else if (end >= s.length() - 1) {
                                cursor.increment(cl_content_height);
                                cursor.increment(pe);
                            } else {
                                cursor.increment(edgeFontHeight);
                                cursor.increment(sp);
                            }
                            offset = lineEnd;
                        }
                        i--;
                        continue start;
                    }
                    Logger.i(tag, "#################========END================");
                    List<PageItem> cs = new ArrayList<>();
                    PageItem showable = getCurShowables().get(i);
                    if (showable.getContentType() == 1) {
                        lastPageEmpty = false;
                        // A text block at the end index with offset 0 begins the following page,
                        // so it is skipped; a chapter-tail block (ct 1) is kept.
                        if (i == endShowableIndex && endIndexOfShowable <= 0 && showable.getCt() != 1) {
                            i--;
                            continue;
                        }
                        String s = showable.getContent();
                        int indexStart = 0;
                        if (i == endShowableIndex) {
                            // The cut stops before the character at the end offset, which
                            // begins the following page. Example: end offset 10 on a 50-char
                            // text keeps the first 10 chars.
                            int cut = endIndexOfShowable;
                            if (cut >= s.length()) {
                                cut = s.length();
                            }
                            s = s.substring(0, cut);
                            // After the cut, s.length() equals cut, so indexStart is 0 and line
                            // offsets count from the block's first character.
                            indexStart = s.length() - cut;
                        }
                        float[] measureAfterSize = {1.0f};
                        int end = 0;
                        int offset = indexStart;
                        // The kept text is laid forward from its first line only to learn whether
                        // it all fits. When it overflows, the lines that fit are taken from its
                        // end instead.
                        while (measureAfterSize[0] > 0 && end < s.length()) {
                            int charSize = getPaintFor(showable).breakText(s, end, s.length(), true, contentWidth, measureAfterSize);
                            if (charSize <= 0) break;
                            int nextIndex = charSize + end;
                            int lineSize;
                            if (nextIndex < s.length()) {
                                String punctuation = s.substring(nextIndex, nextIndex + 1);
                                if (punctuation != null && (punctuation.equals("，") || punctuation.equals("。") || punctuation.equals("；")
                                        || punctuation.equals("、") || punctuation.equals("！") || punctuation.equals("？")
                                        || punctuation.equals("”") || punctuation.equals(".") || punctuation.equals(","))) {
                                    lineSize = charSize - 1;
                                } else {
                                    lineSize = charSize;
                                }

                                // Same whitespace trimming as splitText, written as a loop that
                                // stops at the first non-space character or after 20 steps.
                                if (punctuation != null && punctuation.toCharArray().length == 1 && CharUtil.isSpace(punctuation.toCharArray()[0])) {
                                    // 去除空格
                                    int cx = lineSize;
                                    int count = 0;
                                    while (true) {
                                        if (count < 20 && cx > 0) {
                                            count++;
                                            try {
                                                String p2 = s.substring(nextIndex - 1, nextIndex);
                                                if (p2.toCharArray().length == 1 && CharUtil.isSpace(p2.toCharArray()[0])) {
                                                    nextIndex--;
                                                    cx--;
                                                    continue;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                lineSize = cx;
                                                break;
                                            }
                                        }
                                        lineSize = cx;
                                        break;
                                    }
                                }
                            } else {
                                lineSize = charSize;
                            }
                            if (lineSize <= 0 && charSize != 0) {
                                lineSize = charSize;
                            }
                            int lineEnd = offset + lineSize;
                            String temp = s.substring(end, end + lineSize);
                            TextItem cat = new TextItem(temp);
                            cat.setChapterIndex(getReadCursor().getChapterIndex());
                            cat.setShowableIndex(i);
                            cat.setStartIndexOfShowable(lineEnd - lineSize);
                            cat.setEndIndexOfShowable(lineEnd);
                            cat.setCt(showable.getCt());
                            Map<String, String> map = new HashMap<>();
                            map.put("book_id", bookSource.getBookID());
                            map.put("book_title", bookSource.getBookTitle());
                            map.put("book_cover_url", bookSource.getGenericBookCoverURL());
                            map.put("chapter_id", getChapterId(curr_chapter));
                            map.put("chapter_title", getChapterTitle(curr_chapter));
                            cat.setCtMap(map);

                            // Chapter-tail lines shorter than 5 characters are not added to the
                            // page but still take a line of height.
                            if (showable.getCt() != 1 || cat.getContent().length() >= 5) {
                                cs.add(cat);
                            }
                            cursor.increment(si);
                            end += lineSize;
                            if (screenHeight - cursor.getSy() < cl_total_title_height) {
                                int siss = cs.size();
                                List<PageItem> ccs = splitText(s, contentWidth, i);
                                cs.clear();
                                // The ss >= 0 check covers a re-break that yields fewer lines than
                                // were counted.
                                for (int ss = ccs.size() - siss; ccs.size() > 0 && ss < ccs.size(); ss++) {
                                    if (ss >= 0) {
                                        cs.add(ccs.get(ss));
                                    }
                                }
                                if (cs.size() > 0) {
                                    cs.remove(0);
                                }
                                startShowableIndex = i;
                                int siz = sumContentLength(cs);
                                startIndexOfShowable = s.length() - siz;
                                lists.add(cs);
                                pageInfo.setFull(true);
                                cursor.reset(marginTop);
                                break start;
                            }
                            offset = lineEnd;
                        }
                    } else if (showable.getContentType() != 3) {
                        // A non-text block at the end index with offset 0 begins the following
                        // page, so it is skipped, unless the last backward layout stopped before it.
                        if (i == endShowableIndex && endIndexOfShowable == 0 && !lastPageEmpty) {
                            i--;
                            continue;
                        }
                        // Non-text blocks are measured through the UMD helper or the EPUB loader;
                        // other book types measure 0.
                        String s = showable.getContent();
                        cs.add(new ParagraphItem(s));
                        float x = 0;
                        if (bookSource.getBookType() == Book.BookType.UMD) {
                            x = UmdTextUtil.measureUmd(s)[1];
                        } else if (bookSource.getBookType() == Book.BookType.EPUB && epubLoader != null) {
                            x = epubLoader.measureEpub(s)[1];
                        }
                        // A block taller than the free page area is capped 10 px below it, so it
                        // can still fit a page on its own.
                        if (x > screenHeight - marginTop - cl_total_title_height) {
                            x = screenHeight - marginTop - cl_total_title_height - 10;
                        }
                        cursor.increment(x);

                        // A block that does not fit is dropped from this page, and the page start
                        // is set to the beginning of it; lastPageEmpty records this case.
                        if (screenHeight - cursor.getSy() < cl_total_title_height) {
                            this.lastPageEmpty = true;
                            cs.remove(cs.size() - 1);
                            startShowableIndex = i;
                            startIndexOfShowable = 0;
                            pageInfo.setFull(true);
                            cursor.reset(marginTop);
                            break start;
                        }
                        this.lastPageEmpty = false;
                    }
                    i--;
                    lists.add(cs);
                    cursor.increment(paraGap, "duan");
                }
                // Lists were collected from the last block to the first, so they are added in
                // reverse.
                for (int b = lists.size() - 1; b >= 0; b--) {
                    pageInfo.getItems().addAll(lists.get(b));
                }
                logPageItems(pageInfo.getItems(), "prev");
            } else {
                // Forward layout from the end position: lines are added until one overflows or the
                // showables run out. The overflow point becomes the new end position.
                int start = this.endShowableIndex;
                start:
                while (start < getCurShowables().size()) {
                    Logger.i(tag, "#################========START================");
                    PageItem category = getCurShowables().get(start);
                    // Same heading layout as the backward pass; the heading lines are drawn from
                    // titleItems, not from the page items.
                    if (category.getCt() == 3) {
                        titleItems.clear();
                        TextItem tt = ((TextItem) (category));
                        tt.setLineType(1);
                        titleItems.add(tt);
                        cursor.reset(marginTop);
                        cursor.increment(edgeFontHeight);
                        cursor.increment(pi);
                        String s = getCurChapterTitle();
                        int indexStart = 0;
                        if (start == endShowableIndex) {
                            if (endIndexOfShowable >= s.length()) {
                                indexStart = s.length();
                            } else {
                                indexStart = endIndexOfShowable;
                            }
                            s = s.substring(indexStart);
                        }
                        float[] measureAfterSize = {1.0f};
                        int end = 0;
                        int offset = indexStart;
                        while (measureAfterSize[0] > 0 && end < s.length()) {
                            int charSize = bigPaint.breakText(s, end, s.length(), true, contentWidth, measureAfterSize);
                            if (charSize <= 0) break;
                            int nextIndex = charSize + end;
                            int lineSize;
                            if (nextIndex < s.length()) {
                                String punctuation = s.substring(nextIndex, nextIndex + 1);
                                if (punctuation != null && (punctuation.equals("，") || punctuation.equals("。") || punctuation.equals("；")
                                        || punctuation.equals("、") || punctuation.equals("！") || punctuation.equals("？")
                                        || punctuation.equals("”") || punctuation.equals(".") || punctuation.equals(","))) {
                                    lineSize = charSize - 1;
                                } else {
                                    lineSize = charSize;
                                }

                                if (punctuation != null && punctuation.toCharArray().length == 1 && CharUtil.isSpace(punctuation.toCharArray()[0])) {
                                    // 去除空格
                                    int count = 0;
                                    for (; count < 20 && lineSize > 0; lineSize--) {
                                        count++;
                                        String p2 = s.substring(nextIndex - 1, nextIndex);
                                        if (p2.toCharArray().length != 1 || !CharUtil.isSpace(p2.toCharArray()[0])) {
                                            break;
                                        }
                                        nextIndex--;
                                    }
                                }
                            } else {
                                lineSize = charSize;
                            }
                            // Keeps the shortened length unless it fell to 0, in which case the
                            // measured length is used so the title loop advances.
                            if (lineSize > 0 || charSize == 0) {
                                charSize = lineSize;
                            }
                            int lineEnd = offset + charSize;
                            String temp = s.substring(end, end + charSize);
                            TextItem cat = new TextItem(temp);
                            cat.setLineType(2);
                            cat.setChapterIndex(getReadCursor().getChapterIndex());
                            cat.setShowableIndex(start);
                            cat.setStartIndexOfShowable(lineEnd - charSize);
                            cat.setEndIndexOfShowable(lineEnd);
                            titleItems.add(cat);
                            end += charSize;
                            if (s.equals(temp)) {
                                cursor.increment(cl_content_height);
                                cursor.increment(pe);
                            } else if (end >= s.length() - 1) {
                                cursor.increment(cl_content_height);
                                cursor.increment(pe);
                            } else {
                                cursor.increment(edgeFontHeight);
                                cursor.increment(sp);
                            }
                            offset = lineEnd;
                        }
                        start++;
                        continue start;
                    }
                    Logger.i(tag, "#################========END================");
                    // On an ad page the layout stops after any heading, so the page holds only the
                    // ad message.
                    if (advInserted) {
                        //刚才插入了广告
                        pageInfo.setChapterEnd(true);
                        break start;
                    }
                    // 章节中间卡片广告：排在章节中间一段的开头，本页还没有广告且放得下时占出位置，由阅读视图放上广告
                    if (!cl_un_adtipsby && category.getCt() == 0 && start == getCurShowables().size() / 2
                            && (start != endShowableIndex || endIndexOfShowable == 0) && pageInfo.getAdInfo() == null) {
                        int cardHeight = DensityUtil.dip2px(SupperApplication.getInstance(), 87.0f);
                        AdInfo middle = screenHeight - (cursor.getSy() + cardHeight) < cl_total_title_height ? null
                                : getMiddleCardAdInfo((int) cursor.getSy(), cardHeight);
                        if (middle != null) {
                            // A PageItem with content type 4 marks the card in the item list; the
                            // drawing loop moves the cursor past the card at that item.
                            PageItem slot = new PageItem() {
                                @Override
                                public int getContentType() {
                                    return 4;
                                }
                            };
                            // 算在上一段里：画页时这一段前加段距，文字不压在卡片上
                            slot.setShowableIndex(start - 1);
                            pageInfo.getItems().add(slot);
                            pageInfo.setAdInfo(middle);
                            // The cursor moves past the card plus a quarter line step and a
                            // paragraph gap, matching the advance made at drawing time.
                            cursor.increment(cardHeight + si / 4 + paraGap);
                        }
                    }
                    if (category.getContentType() == 1) {
                        String s = category.getContent();
                        int indexStart = 0;
                        // A page that begins inside this block continues from the stored offset,
                        // and line offsets are kept relative to the whole block.
                        if (start == endShowableIndex) {
                            if (endIndexOfShowable >= s.length()) {
                                indexStart = s.length();
                            } else {
                                indexStart = endIndexOfShowable;
                            }
                            s = s.substring(indexStart);
                        }
                        float[] measureAfterSize = {1.0f};
                        int end = 0;
                        int offset = indexStart;
                        while (measureAfterSize[0] > 0 && end < s.length()) {
                            int charSize = getPaintFor(category).breakText(s, end, s.length(), true, contentWidth, measureAfterSize);
                            if (charSize <= 0) break;
                            int nextIndex = charSize + end;
                            int lineSize;
                            if (nextIndex < s.length()) {
                                String punctuation = s.substring(nextIndex, nextIndex + 1);
                                if (punctuation != null && (punctuation.equals("，") || punctuation.equals("。") || punctuation.equals("；")
                                        || punctuation.equals("、") || punctuation.equals("！") || punctuation.equals("？")
                                        || punctuation.equals("”") || punctuation.equals(".") || punctuation.equals(","))) {
                                    lineSize = charSize - 1;
                                } else {
                                    lineSize = charSize;
                                }

                                if (punctuation != null && punctuation.toCharArray().length == 1 && CharUtil.isSpace(punctuation.toCharArray()[0])) {
                                    // 去除空格
                                    int count = 0;
                                    for (; count < 20 && lineSize > 0; lineSize--) {
                                        count++;
                                        String p2 = s.substring(nextIndex - 1, nextIndex);
                                        if (p2.toCharArray().length != 1 || !CharUtil.isSpace(p2.toCharArray()[0])) {
                                            break;
                                        }
                                        nextIndex--;
                                    }
                                }
                            } else {
                                lineSize = charSize;
                            }
                            if (lineSize > 0 || charSize == 0) {
                                charSize = lineSize;
                            }
                            // Caps the line length at the remaining text.
                            if (end + charSize > s.length()) {
                                charSize = s.length() - end;
                                if (charSize < 0) {
                                    charSize = 0;
                                }
                            }
                            int lineEnd = offset + charSize;
                            String temp = s.substring(end, end + charSize);
                            TextItem tItem = new TextItem(temp);
                            tItem.setChapterIndex(getReadCursor().getChapterIndex());
                            tItem.setShowableIndex(start);
                            tItem.setStartIndexOfShowable(lineEnd - charSize);
                            tItem.setEndIndexOfShowable(lineEnd);
                            tItem.setCt(category.getCt());

                            Map<String, String> map = new HashMap<>();
                            map.put("book_id", bookSource.getBookID());
                            map.put("book_title", bookSource.getBookTitle());
                            map.put("book_cover_url", bookSource.getGenericBookCoverURL());
                            map.put("chapter_id", getChapterId(curr_chapter));
                            map.put("chapter_title", getChapterTitle(curr_chapter));
                            tItem.setCtMap(map);

                            pageInfo.getItems().add(tItem);
                            cursor.increment(si);
                            end += charSize;
                            // Overflow: the line that did not fit is removed, and the end offset
                            // becomes the character where that line starts. Example: page began at
                            // offset 120 in this block, 3 lines of 20 fit, so end = 80 − 20 + 120
                            // = 180. For a block that began on this page, it is end − charSize,
                            // e.g. 80.
                            if (screenHeight - cursor.getSy() < cl_total_title_height) {
                                pageInfo.getItems().remove(pageInfo.getItems().size() - 1);
                                if (start == endShowableIndex && endIndexOfShowable > 0) {
                                    if (pageIndex == SimpleReaderView.PageMode.CURRENT) {
                                        endIndexOfShowable = end - charSize + endIndexOfShowable;
                                    } else if (pageIndex == SimpleReaderView.PageMode.NEXT) {
                                        endIndexOfShowable = end - charSize + endIndexOfShowable;
                                    }
                                    // A computed end past the block's length would point outside
                                    // the text, so the layout throws instead of storing it.
                                    if (endIndexOfShowable > category.getContent().length()) {
                                        throw new RuntimeException("--书籍切面出错！--");
                                    }
                                } else {
                                    endIndexOfShowable = end - charSize;
                                }
                                endShowableIndex = start;
                                logPageItems(pageInfo.getItems(), "TEST_TEST");
                                pageInfo.setFull(true);
                                cursor.reset(marginTop);
                                break start;
                            }
                            offset = lineEnd;
                        }
                    } else {
                        // Content type 3 closes the chapter: on a page that already has items, the
                        // page ends before it; otherwise it takes the page alone and marks the
                        // chapter end.
                        if (category.getContentType() == 3) {
                            if (pageInfo.getItems().size() > 0) {
                                endIndexOfShowable = 0;
                                endShowableIndex = start;
                                pageInfo.setFull(true);
                                break start;
                            }
                            pageInfo.getItems().add(category);
                            pageInfo.setFull(true);
                            pageInfo.setChapterEnd(true);
                            endIndexOfShowable = 0;
                            endShowableIndex = start;
                            break start;
                        }
                        String s = category.getContent();
                        float x = 0;

                        if (bookSource.getBookType() == Book.BookType.UMD) {
                            x = UmdTextUtil.measureUmd(s)[1];
                        } else if (bookSource.getBookType() == Book.BookType.EPUB && epubLoader != null) {
                            x = epubLoader.measureEpub(s)[1];
                        }

                        if (x > screenHeight - marginTop - cl_total_title_height) {
                            x = screenHeight - marginTop - cl_total_title_height - 10;
                        }

                        // Blocks measuring 0 high, such as EPUB blocks without a loader, are
                        // skipped.
                        if (x <= 0) {
                            Logger.i(tag, "cover.height=0,will continue");
                            start++;
                            continue;
                        }

                        pageInfo.getItems().add(new ParagraphItem(s));
                        cursor.increment(x);

                        // If other items are on the page, the block is dropped and the page ends
                        // before it. If it is the only item, it stays and the end moves past it,
                        // so an oversized block gets its own page and the layout still advances.
                        if (screenHeight - cursor.getSy() < cl_total_title_height) {
                            if (pageInfo.getItems() != null && pageInfo.getItems().size() > 1) {
                                pageInfo.getItems().remove(pageInfo.getItems().size() - 1);
                                endShowableIndex = start;
                                endIndexOfShowable = 0;
                            } else if (pageInfo.getItems() != null && pageInfo.getItems().size() == 1) {
                                endShowableIndex = start + 1;
                                endIndexOfShowable = 0;
                            }

                            pageInfo.setFull(true);
                            cursor.reset(marginTop);
                            break start;
                        }
                    }
                    start++;
                    cursor.increment(paraGap, "duan");
                }
                logPageItems(pageInfo.getItems(), "next");
            }
            // 章节尾处理
            int ltemp = pageInfo.getItems().size();
            boolean chapterTailFilled;
            boolean tailReached;
            // A page ending with the chapter-tail block closes the chapter right away when ads are
            // off; when ads may show, the tail is left to the ad slot check at drawing time.
            if (ltemp > 0 && pageInfo.getItems().get(ltemp - 1).getCt() == 1) {
                if (bookSource != null && !cl_un_adtipsby) {
                    chapterTailFilled = false;
                    tailReached = false;
                } else {
                    endShowableIndex = getCurShowables().size();
                    endIndexOfShowable = currentShowableLength();
                    chapterTailFilled = true;
                    tailReached = true;
                }
            } else {
                chapterTailFilled = false;
                tailReached = false;
            }
            // A TextMessage at the end of the page, when this layout inserted no ad, also closes
            // the chapter.
            if (!advInserted) {
                if (ltemp > 0 && pageInfo.getItems().get(ltemp - 1) instanceof TextMessage) {
                    tailReached = true;
                    endShowableIndex = getCurShowables().size();
                    endIndexOfShowable = currentShowableLength();
                }
            }
            // A backward layout that did not fill the page reached the chapter start, so the start
            // is (0,0). A forward one ran out of showables, so the end becomes the chapter end
            // unless it was already handled above.
            if (!pageInfo.isFull()) {
                if (pageIndex == SimpleReaderView.PageMode.PREVIOUS) {
                    startShowableIndex = 0;
                    startIndexOfShowable = 0;
                } else if (!tailReached && !advInserted) {
                    endShowableIndex = getCurShowables().size();
                    endIndexOfShowable = currentShowableLength();
                }
            }
            ArrayList<PageItem> tmp = getShowables(curr_chapter);
            int tmp_sz = tmp != null ? tmp.size() : 0;
            // Also closes the chapter when the end is at offset 0 on one of the last two showables
            // and the chapter ends with a tail block. Example: 30 showables, end (28, 0) or (29,
            // 0).
            boolean if_end = tmp_sz > 0 && endIndexOfShowable == 0 && endShowableIndex + 1 >= tmp_sz - 1 && tmp.get(tmp_sz - 1).getCt() == 1;
            Logger.e(tag + "_AXY", "tmp_sz=" + tmp_sz + ",endIndexOfShowable=" + endIndexOfShowable + ",endShowableIndex=" + endShowableIndex);
            // The chapter-end pair is what getNextPageInfo and isAtEnd test for before moving to
            // the next chapter.
            if (tailReached || chapterTailFilled || if_end) {
                Logger.e(tag + "_AXY", "=====================coming");
                endShowableIndex = getCurShowables().size();
                endIndexOfShowable = currentShowableLength();
            }
            // Persists the page start so getCurPageInfo and later sessions rebuild this page.
            readCursor.setStartShowableIndex(startShowableIndex);
            readCursor.setStartIndexOfShowable(startIndexOfShowable);
            pageInfo.setProgress(readCursor.getProgress());
            // The position holds start, end and chapter; the last two arguments repeat the start
            // position.
            final Note position = new Note(startShowableIndex, startIndexOfShowable, endShowableIndex, endIndexOfShowable, readCursor.getChapterIndex(), startShowableIndex, startIndexOfShowable);
            lastPosition = position.clone();
            pageInfo.setPosition(position.clone());

            int screenWidth = SupperApplication.getScreenWidth();
            // A new full-screen ARGB_8888 bitmap for each page; it is handed to the caller through
            // PageInfo and not recycled here.
            Bitmap di = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            debugBitmap(di, true, "getPageInfo-2");
            Canvas canvas = new Canvas(di);
            int cl_padding = readerConfig.getMarginLeft();
            cursor.reset(marginTop);
            com.pelverix.model.ReadStyle cr = ReadStyleConverter.toModel(readerConfig.getStyleData());
            Bitmap bg;
            // Background: night mode fills a dark color; otherwise the style's local image if the
            // file exists, then its drawable resource, then its solid color. A style that cannot
            // be converted leaves the bitmap transparent.
            if (ReadStyle.isNightMode()) {
                canvas.drawColor(0xff191919);
                bg = null;
            } else if (cr == null) {
                bg = null;
            } else if (cr.getBgLocalPath() != null && FileUtil.fileExist(cr.getBgLocalPath().trim())) {
                bg = BitmapUtil.getBitmap(cr.getBgLocalPath());
            } else if (cr.getBgRes() > 0) {
                bg = BitmapFactory.decodeResource(context.getResources(), cr.getBgRes());
            } else {
                canvas.drawColor(cr.getBgColor());
                bg = null;
            }
            // The image is stretched to the full screen, then recycled right after drawing since
            // only the page bitmap keeps the result.
            if (bg != null) {
                RectF src = new RectF(0, 0, bg.getWidth(), bg.getHeight());
                RectF dst = new RectF(0, 0, screenWidth, screenHeight);
                Matrix m = new Matrix();
                m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                try {
                    canvas.drawBitmap(bg, m, bodyPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bg.recycle();
            }

            /**
             * 打印章节名称
             * 支持换行
             */
            Logger.i(tag, "#################========START================");
            // Draws titleItems first: the header line in smallPaint, cut to fit and ended with
            // "...", then heading lines in bigPaint. The cursor Y after them becomes the start Y
            // for body text.
            int size_pi = titleItems.size();
            int tmpIndex = 0;
            float max_sty = 0.f;
            for (int top_index = 0; top_index < size_pi; ) {
                PageItem category = titleItems.get(top_index);
                category.setRawStartY(cursor.getSy() - height);
                String s = category.getContent();
                if (category.getContentType() == 1) {
                    if (!readerConfig.isIndentEnabled()) {
                        s = TextMeasure.trimIndent(s);
                    }

                    TextItem item = ((TextItem) (category));
                    if (item.getLineType() == 1) {
                        try {
                            // The header line is narrower than the text area by the fixed 102dp
                            // width from getFixedHeight.
                            int maxWidth = contentWidth - getFixedHeight();
                            if (StringUtil.isNotEmpty(s)) {
                                int index = smallPaint.breakText(s, true, maxWidth, null);
                                if (index > 0) {
                                    String a4 = s.substring(0, index);
                                    if (a4.length() < s.length()) {
                                        a4 += "...";
                                    }
                                    canvas.drawText(a4, cl_padding, cursor.getSy(), smallPaint);
                                    // textStartY records the top of the first line drawn on the
                                    // page and is set only once.
                                    if (pageInfo.getTextStartY() == 0) {
                                        pageInfo.setTextStartY((int) (cursor.getSy() - height));
                                    }
                                    cursor.increment(commonFontHeight);
                                    s.substring(index);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cursor.increment(pi);
                    } else if (item.getLineType() == 2) {
                        if (pageInfo != null) {
                            pageInfo.setHasTitle(true);
                        }
                        canvas.drawText(s, cl_padding, cursor.getSy(), bigPaint);
                        if (pageInfo.getTextStartY() == 0) {
                            pageInfo.setTextStartY((int) (cursor.getSy() - height));
                        }
                        cursor.increment(edgeFontHeight);
                        if (top_index == size_pi - 1) {
                            cursor.increment(pe);
                        } else {
                            cursor.increment(sp);
                        }
                    }
                }
                max_sty = cursor.getSy();
                tmpIndex++;
                if (screenHeight - cursor.getSy() < cl_total_title_height) {
                    if (tmpIndex < pageInfo.getItems().size()) {
                        Logger.i(tag, "tmpIndex=" + tmpIndex + " pageInfo.content.size=" + pageInfo.getItems().size());
                    }
                    break;
                }
                top_index++;
            }
            if (max_sty > 0) {
                cursor.reset(max_sty);
            }
            Logger.i(tag, "#################========END================");
            // 处理内容
            int size = pageInfo.getItems().size();
            // curr_ci tracks the showable being drawn; a change adds the same paragraph gap the
            // layout added between blocks, so drawn positions match the layout.
            int curr_ci = -1;
            int j = 0;

            for (int i = 0; i < size; ) {
                PageItem showable = pageInfo.getItems().get(i);
                if (curr_ci == -1) {
                    curr_ci = showable.getShowableIndex();
                }
                if (showable.getShowableIndex() != curr_ci) {
                    // 处理换段
                    cursor.increment(paraGap);
                    curr_ci = showable.getShowableIndex();
                }
                // Raw start Y is stored on each item for note underlines and hit regions.
                showable.setRawStartY(cursor.getSy() - cl_content_height + fontSizePx * 5);

                String s = showable.getContent();
                if (showable.getContentType() == 1) {

                    if (!readerConfig.isIndentEnabled()) {
                        s = TextMeasure.trimIndent(s);
                    }

                    char[] arr_s = s.trim().toCharArray();

                    // x_s is the trimmed line's width, s_dert the space left in the text area and
                    // avgWidth the average character width; these choose justified or left-aligned
                    // drawing.
                    float x_s = getPaintFor(showable).measureText(arr_s, 0, arr_s.length);
                    float s_dert = contentWidth - x_s;
                    float avgWidth = x_s / arr_s.length;

                    // 特殊文本
                    if (showable.getCt() == 1) {
                        try {
                            // 广告未显示时处理广告占位
                            if (pageInfo.getAdInfo() == null && !cl_un_adtipsby && canInsertAdv()) {
                                Logger.e(tag, "insert_adv_flag=" + insertAdvFlag.get() + ",insert_adv_count=" + insertAdvCount.get());

                                int cl_ahsh = DensityUtil.dip2px(SupperApplication.getInstance(), 87.0f);
                                // The slot top is one line spacing above the cursor, but not above
                                // one line spacing from the top.
                                int ad_m = (int) cursor.getSy() - cl_glob_trans_height;
                                if (ad_m < cl_glob_trans_height) {
                                    ad_m = cl_glob_trans_height;
                                }
                                // The 87dp card height is stored through AdLayout.setWidth and
                                // read back by getWidth in the room check below.
                                AdLayout.setWidth(cl_ahsh);
                                // The slot is turned off (position 0) when ten line spacings, the
                                // card, the slot top and the bottom offset leave less than the
                                // reserved bottom height. Example: 2000 − (300 + 261 + 1200 + 84)
                                // = 155, which is below 174.
                                if (screenHeight - (lineSpacingPx * 10 + (AdLayout.getWidth() + ad_m) + cl_ttile_ofset) < cl_total_title_height) {
                                    ad_m = 0;
                                }
                                pageInfo.setAdPosition(ad_m);
                                pageInfo.setAdSlotEnabled(cl_ahsh > 0 && ad_m > 0);
                                armAdvFlags();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (showable.getCt() == 2) {
                        // Chapter comment items (ct 2) are drawn with U+3000 removed. The label
                        // 重新获取 gets a filled box; any other label is drawn centered 430 px lower.
                        String label = s.replace("\u3000", "");
                        if (label.equals("重新获取")) {
                            // The box is the text width plus 80dp wide and one line plus 20dp
                            // high, centered in the text area, with the label drawn in white
                            // inside it.
                            int ph1 = DensityUtil.dip2px(SupperApplication.getInstance(), 10.0f);
                            int ph = ph1 * 8;
                            float cgnz_x = (s_dert - ph) / 2.0f + cl_padding;
                            float con_x = ph + (cgnz_x + x_s);
                            float cons_y = cursor.getSy();
                            float lineHeight = TextMeasure.getLineHeight(getPaintFor(showable).getFontMetrics());
                            float cond_y = ph1 * 2 + (cursor.getSy() + lineHeight);

                            RectF r = new RectF(cgnz_x, cons_y, con_x, cond_y);
                            showable.setRawStartY(cons_y);
                            showable.setRowEndY(cond_y);
                            canvas.drawRect(r, getPaintFor(showable));
                            Paint np = new Paint(getPaintFor(showable));
                            np.setColor(0xffffffff);
                            canvas.drawText(label, (con_x - cgnz_x - x_s) / 2.0f + cgnz_x,
                                    (cond_y - cons_y - lineHeight) / 2.0f + (cons_y + lineHeight) - 10.0f, np);
                            cursor.increment(100.0f);
                        } else {
                            cursor.increment(430f);
                            canvas.drawText(label, cl_padding + s_dert / 2.0f, cursor.getSy(), getPaintFor(showable));
                            cursor.increment(50.0f);
                        }
                    } else if (s_dert <= avgWidth * 2) {
                        // 两端对齐
                        float x = cl_padding;
                        float avgWidht_tmp = (contentWidth - x_s) * 1.0F / (arr_s.length - 1);
                        for (int k = 0; k < arr_s.length; k++) {
                            float word_width = getPaintFor(showable).measureText(arr_s, k, 1);
                            if (k == arr_s.length - 1) {
                                //标点符号特殊处理
                                float r = getPunctuationWidth(arr_s[arr_s.length - 1]);
                                if (r > 0) {
                                    x += r * word_width;
                                }
                            }
                            canvas.drawText(arr_s, k, 1, x, cursor.getSy(), getPaintFor(showable));
                            x += word_width + avgWidht_tmp;
                        }
                        // drawNotes reads this gap back through calcIndent to place underlines on
                        // justified lines.
                        showable.setAvgWordPadding(avgWidht_tmp);
                    } else {
                        // Lines with more room left, such as a paragraph's last line, are drawn
                        // left-aligned without spacing.
                        canvas.drawText(s, cl_padding, cursor.getSy(), getPaintFor(showable));
                    }
                    cursor.increment(si);
                } else if (showable.getContentType() == 2) {
                    // 图片绘制
                    int maxWidth = screenWidth - (readerConfig.getMarginLeft() + readerConfig.getMarginRight());
                    int maxHeight = screenHeight - (readerConfig.getMarginTop() + readerConfig.getMarginBottom());
                    Bitmap bitmap = null;
                    if (bookSource.getBookType() == Book.BookType.UMD) {
                        bitmap = BitmapUtil.getBitmap(showable.getContent(), maxWidth, maxHeight);
                    } else if (bookSource.getBookType() == Book.BookType.EPUB && epubLoader != null) {
                        bitmap = epubLoader.loadImage(showable.getContent(), maxWidth, maxHeight);
                    }
                    if (bitmap != null) {
                        int contentHeight = bitmap.getHeight();
                        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        RectF dst = new RectF(readerConfig.getMarginLeft(), cursor.getSy(), screenWidth - readerConfig.getMarginRight(), cursor.getSy() + bitmap.getHeight());
                        Matrix m = new Matrix();
                        m.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                        try {
                            canvas.drawBitmap(bitmap, m, bodyPaint);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            bitmap.recycle();
                        }
                        cursor.increment(contentHeight);
                    }
                } else if (showable.getContentType() != 3 && showable.getContentType() == 4) {
                    // 广告
                    try {
                        AdInfo info = pageInfo.getAdInfo();
                        if (info != null && info.getSize() != null) {
                            AdSize ad = info.getSize();
                            cursor.reset(ad.getWidth());
                            cursor.increment(ad.getHeight() + si / 4);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                j += 1;
                // Drawing stops at the same bottom limit the layout used.
                if (screenHeight - cursor.getSy() < cl_total_title_height) {
                    if (j < pageInfo.getItems().size()) {
                        Logger.i(tag, "tmpIndex=" + j + " pageInfo.content.size=" + pageInfo.getItems().size());
                    }
                    break;
                }
                i++;

            }
            cursor.reset(marginTop);
            try {
                // Note drawing failures are printed and do not stop the page from being returned.
                drawNotes(pageInfo, position, canvas, cl_padding, cl_content_height, cl_glob_trans_height, contentWidth + cl_padding);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pageInfo.setBitmap(di);

            pageInfo.setAtStart(isAtStart());
            pageInfo.setAtEnd(isAtEnd());
            int nextChapterIndex = curr_chapter + 1;
            int preIndex = curr_chapter - 1;
            // Starts a background load of the next chapter. On the last chapter, loadChapter
            // clamps the index to the current chapter and finds it already cached.
            if (!segmentCache.contains(nextChapterIndex)) {
                loadChapter(false, nextChapterIndex, "b6");
            }
            long curr_time = System.currentTimeMillis();
            Logger.i(tag, "getPageInfo(),usedTime=" + (curr_time - startTime));
            return pageInfo;
        }
    }

    /**
     * Fraction of a character's width by which a justified line's last character is shifted: 0.5
     * for ，。：！, 0.4 for “ ” ？ and 0 for anything else.
     */
    public static float getPunctuationWidth(char punctuation) {
        float r = 0;
        String ps = String.valueOf(punctuation);
        if (ps.equals("，")
                || ps.equals("。")
                || ps.equals("：")
                || ps.equals("！")
                ) {
            //标点符号 0.5f
            r = 0.5f;
        } else if (ps.equals("“") || ps.equals("”") || ps.equals("？")) {
            //标点符号 0.4f
            r = 0.4f;
        }
        return r;
    }

    /**
     * Puts back a saved page position into the fields, lastPosition and readCursor. A null
     * argument changes nothing.
     */
    public void restorePosition(Note lastPos) {
        if (lastPos != null) {
            lastPosition = lastPos.clone();
            startShowableIndex = lastPos.getStartShowableIndex();
            startIndexOfShowable = lastPos.getStartIndexOfShowable();
            endShowableIndex = lastPos.getEndShowableIndex();
            endIndexOfShowable = lastPos.getEndIndexOfShowable();
            getReadCursor().setChapterIndex(lastPos.getChapterIndex());
            getReadCursor().setStartShowableIndex(startShowableIndex);
            getReadCursor().setStartIndexOfShowable(startIndexOfShowable);
        }
    }

    public Note getLastPosition() {
        return lastPosition;
    }

    /**
     * Extra width added before a prefix of tempSize characters on a justified line: (tempSize + 1)
     * × gap. Example: 5 characters with a 1.5 px gap → 9 px. It is 0 when either value is 0.
     */
    private final float calcIndent(int tempSize, float padding) {
        return padding != 0 && tempSize != 0 ? (tempSize + 1) * (padding) : 0;
    }

    /**
     * Underlines every note in the shared note map that falls on this page. It skips notes of
     * action type -1, notes in other chapters and notes whose showable range misses the page. Each
     * matching text or image item gets an underline and a NoteRegion for tap handling.
     */
    private void drawNotes(PageInfo currPageInfo, Note position, Canvas c, int paddingLeft, float startY, float height, float right) throws Exception {
        ArrayList<Note> notes = new ArrayList<>(noteMap.values());
        int size = currPageInfo.getItems().size();
        if (notes.size() > 0) {
            notes:
            for (Note note : notes) {
                if (note != null) {
                    if (note.getActionType() == -1) {
                        continue notes;
                    }
                    if (note.getChapterIndex() != position.getChapterIndex()) {
                        continue notes;
                    }
                    if (note.getEndShowableIndex() < position.getStartShowableIndex() || note.getStartShowableIndex() > position.getEndShowableIndex()) {
                        continue notes;
                    }
                    for (int i = 0; i < size; i++) {
                        PageItem category = currPageInfo.getItems().get(i);
                        if (category.getChapterIndex() == note.getChapterIndex()) {
                            if (category.getShowableIndex() >= note.getStartShowableIndex() && category.getShowableIndex() <= note.getEndShowableIndex()) {
                                if (category.getContentType() == 1 || category.getContentType() == 2) {
                                    String s = category.getContent();
                                    if (s.trim().length() == 0) {
                                        continue;
                                    }
                                    float startX = 0, endX = 0;
                                    // Underline Y is 3 px below the item's raw start Y plus the
                                    // startY argument, which is the content line height.
                                    float ssy = 3.0f + (category.getRawStartY() + startY);
                                    boolean needDrawImage = false;
                                    boolean hasSpan = false;

                                    // Note and line in the same showable: the line is skipped when
                                    // the note lies wholly outside it. Otherwise the span covers
                                    // the part of the line inside the note, measured with
                                    // bodyPaint plus the justification gap.
                                    if (category.getShowableIndex() == note.getStartShowableIndex() && category.getShowableIndex() == note.getEndShowableIndex()) {
                                        if (note.getStartIndexOfShowable() > category.getEndIndexOfShowable() || note.getEndIndexOfShowable() < category.getStartIndexOfShowable()) {
                                            continue;
                                        } else if (note.getStartIndexOfShowable() >= category.getStartIndexOfShowable() && note.getEndIndexOfShowable() <= category.getEndIndexOfShowable()) {
                                            String tmpSS = s.substring(0, note.getStartIndexOfShowable() - category.getStartIndexOfShowable());
                                            startX = paddingLeft + bodyPaint.measureText(tmpSS);
                                            float tmpSSE_Padding = calcIndent(tmpSS.length(), category.getAvgWordPadding());
                                            startX += tmpSSE_Padding;

                                            String tmpEE = s.substring(0, note.getEndIndexOfShowable() - category.getStartIndexOfShowable());
                                            endX = paddingLeft + bodyPaint.measureText(tmpEE);
                                            float tmpEE_Padding = calcIndent(tmpEE.length(), category.getAvgWordPadding());
                                            endX += tmpEE_Padding;
                                            hasSpan = true;
                                        } else if (note.getEndIndexOfShowable() >= category.getEndIndexOfShowable()) {
                                            if (note.getStartIndexOfShowable() >= category.getStartIndexOfShowable()) {
                                                String tmpSS = s.substring(0, note.getStartIndexOfShowable() - category.getStartIndexOfShowable());
                                                startX = paddingLeft + bodyPaint.measureText(tmpSS);
                                                float startX_padding = calcIndent(tmpSS.length(), category.getAvgWordPadding());
                                                startX += startX_padding;
                                            } else {
                                                startX = paddingLeft;
                                            }
                                            String tmpEE = s;
                                            endX = paddingLeft + bodyPaint.measureText(tmpEE);
                                            float tmpEEE_Padding = calcIndent(tmpEE.length(), category.getAvgWordPadding());
                                            endX += (tmpEEE_Padding);

                                            // When a note runs past this line's end, this line
                                            // counts as its last only if the note's saved text
                                            // ends with the line's text.
                                            String responseStr = ("" + note.getOriginalText()).trim();
                                            if (responseStr.endsWith(tmpEE.trim())) {
                                                hasSpan = true;
                                            }

                                        } else if (note.getEndIndexOfShowable() < category.getEndIndexOfShowable()) {
                                            String tmpEE = s.substring(0, s.length() - (category.getEndIndexOfShowable() - note.getEndIndexOfShowable()));
                                            endX = paddingLeft + bodyPaint.measureText(tmpEE);
                                            float r_padding = calcIndent(tmpEE.length(), category.getAvgWordPadding());
                                            endX += (r_padding);
                                            hasSpan = true;
                                            startX = paddingLeft;
                                        }


                                    } else if (category.getShowableIndex() == note.getStartShowableIndex()) {
                                        if (note.getStartIndexOfShowable() > category.getEndIndexOfShowable()) {
                                            continue;
                                        } else if (note.getStartIndexOfShowable() >= category.getStartIndexOfShowable()) {
                                            int tempSize = note.getStartIndexOfShowable() - category.getStartIndexOfShowable();
                                            String tmpSS = s.substring(0, tempSize);
                                            startX = paddingLeft + bodyPaint.measureText(tmpSS);
                                            //left 修正值====
                                            float tmpSSPadding = calcIndent(tmpSS.length(), category.getAvgWordPadding());
                                            startX += (tmpSSPadding);

                                            String tmpEE = s.substring(tempSize);
                                            endX = startX + bodyPaint.measureText(tmpEE);
                                            //right 修正值====
                                            float tmpEEPadding = calcIndent(tmpEE.length(), category.getAvgWordPadding());
                                            endX += (tmpEEPadding);
                                        } else {
                                            endX = paddingLeft + bodyPaint.measureText(s);
                                            float tmpEEPadding = calcIndent(s.length(), category.getAvgWordPadding());
                                            endX += (tmpEEPadding);
                                            startX = paddingLeft;
                                        }


                                    } else if (category.getShowableIndex() == note.getEndShowableIndex()) {
                                        if (note.getEndIndexOfShowable() < category.getStartIndexOfShowable()) {
                                            continue;
                                        } else if (note.getEndIndexOfShowable() >= category.getEndIndexOfShowable()) {
                                            startX = paddingLeft;
                                            endX = paddingLeft + bodyPaint.measureText(s);
                                            float tmpEEPadding = calcIndent(s.length(), category.getAvgWordPadding());
                                            endX += (tmpEEPadding);
                                        } else if (note.getEndIndexOfShowable() < category.getEndIndexOfShowable()) {
                                            String tmpEE = s.substring(0, s.length() - (category.getEndIndexOfShowable() - note.getEndIndexOfShowable()));
                                            float r_padding = calcIndent(tmpEE.length(), category.getAvgWordPadding());
                                            endX = paddingLeft + bodyPaint.measureText(tmpEE) + (r_padding);
                                            Logger.i(tag, "tmpSS=" + tmpEE + ",tmpSSPadding=" + r_padding);
                                            hasSpan = true;
                                            startX = paddingLeft;
                                        }
                                    } else {
                                        // Lines in showables between the note's first and last are
                                        // underlined in full.
                                        startX = paddingLeft;
                                        endX = paddingLeft + bodyPaint.measureText(s);
                                        float tmpEEPadding = calcIndent(s.length(), category.getAvgWordPadding());
                                        endX += (tmpEEPadding);
                                    }


                                    // Underlines are capped at the right edge of the text area.
                                    if (endX > right) {
                                        endX = right;
                                    }
                                    // A zero start or end means no span was computed for this
                                    // line, so nothing is drawn.
                                    if (startX == 0 || endX == 0) {
                                        continue;
                                    }
                                    boolean changeColor = note.getActionType() == 1;

                                    // Notes of action type 1 get a tag icon at the end of their
                                    // last line, in addition to the colored underline.
                                    needDrawImage = changeColor && hasSpan;

                                    c.drawLine(startX, ssy, endX, ssy, createLinePaint(changeColor));
                                    currPageInfo.addNoteRegion(new NoteRegion(startX, endX, category.getRawStartY(), category.getRawStartY() + height, note, false));
                                    if (needDrawImage) {
                                        Bitmap bitmap = null;
                                        try {
                                            // The icon is decoded for each use and recycled after
                                            // drawing. It sits 8 px left of the span end, is moved
                                            // left to stay on screen, and gets its own NoteRegion
                                            // marked true.
                                            bitmap = BitmapFactory.decodeResource(context.getResources(), (ReadStyle.isNightMode() ? com.pelverix.R.drawable.ic_note_tag_night : com.pelverix.R.drawable.ic_note_tag));
                                            int offset = 8;
                                            if (bitmap != null) {
                                                startX = endX - offset;
                                                ssy = ssy - bitmap.getHeight() / 2;
                                                if (startX + bitmap.getWidth() > SupperApplication.getScreenWidth()) {
                                                    startX = SupperApplication.getScreenWidth() - bitmap.getWidth();
                                                }
                                                c.drawBitmap(bitmap, startX, ssy, null);
                                                currPageInfo.addNoteRegion(new NoteRegion(startX, startX + bitmap.getWidth(), ssy, ssy + bitmap.getHeight(), note, true));
                                            }
                                        } catch (Exception e) {

                                        } finally {
                                            if (bitmap != null) {
                                                bitmap.recycle();
                                            }
                                        }
                                    }
                                    // Once the line where the note ends has been drawn, the
                                    // remaining items are not checked for this note.
                                    if (hasSpan) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * A new anti-aliased 4 px paint per underline: night color in night mode, otherwise
     * COLOR_MODIFIED for changed notes and COLOR_NORMAL for others.
     */
    private Paint createLinePaint(boolean changeColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        if (ReadStyle.isNightMode()) {
            paint.setColor(NIGHT_NOTE_COLOR);
        } else if (changeColor) {
            paint.setColor(COLOR_MODIFIED);
        } else {
            paint.setColor(COLOR_NORMAL);
        }
        paint.setStrokeWidth(4.f);
        return paint;
    }

    /**
     * Notes are keyed by rid, so adding one with an existing rid replaces it. The map is static,
     * so every builder draws the same notes.
     */
    public static void addNotes(List<Note> note) {
        if (note != null && note.size() != 0) {
            for (Note no : note) {
                noteMap.put(no.getRid(), no);
            }
        }
    }

    public static void addNote(Note note) {
        if (note != null) {
            noteMap.put(note.getRid(), note);
        }
    }

    public static void removeNote(String rid) {
        noteMap.remove(rid);
    }

    public static void clearNotes() {
        noteMap.clear();
    }

    /**
     * Returns "unknow" for a null chapter entry.
     */
    public String getCurChapterTitle() {
        int chapterIndex = getReadCursor().getChapterIndex();
        ChapterInfo info = chapters.get(chapterIndex);
        return info == null ? "unknow" : info.getTitle();
    }

    /**
     * Indexes at or past the end return 本书完, so the last chapter's page shows it as the next
     * chapter title.
     */
    public String getChapterTitle(int chapterIndex) {
        String result = "unknow";
        if (chapterIndex >= chapters.size()) {
            result = "本书完";
        } else {
            ChapterInfo info = chapters.get(chapterIndex);
            result = info == null ? "unknow" : info.getTitle();
        }
        return result;
    }

    /**
     * Out-of-range indexes and a missing list give null instead of throwing.
     */
    public final ChapterInfo getChapter(int chapterIndex) {
        ChapterInfo chapter = null;
        try {
            if (chapters != null && chapterIndex >= 0 && chapterIndex < chapters.size()) {
                chapter = chapters.get(chapterIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapter;
    }

    /**
     * Local books use "bookID_index"; online books use their online chapter id. A null entry or
     * any exception, such as a bad index, gives null.
     */
    public String getChapterId(int chapterIndex) {
        String ck = null;
        try {
            ChapterInfo info = chapters.get(chapterIndex);
            if (info == null) {

            } else {
                if (bookSource.getBookType() != Book.BookType.ONLINE) {
                    ck = bookSource.getBookID() + "_" + chapterIndex;
                } else {
                    ck = info.getOnlineChapter().getId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ck;
    }

    /**
     * Base builders report every chapter as in sync.
     */
    public int getSyncStatus(int chapterIndex) {
        return OnlineBookOpenTask.STATUS_OK;
    }

    /**
     * Rewrites the cached chapter's last showable, which must be a chapter-tail block, into the
     * reward and discussion hint with counts capped at 99+. Example: jcount 120, ccount 3 →
     * "打赏(99+)#讨论(3)". It returns false and changes nothing when the chapter is not cached,
     * already has a comment item, or does not end with a tail block.
     */
    public boolean appendCommentHint(int chapterIndex, int ccount, int jcount) {
        boolean handled = false;
        do {
            ArrayList<PageItem> tmp = segmentCache.get(chapterIndex);
            if (tmp == null || tmp.size() == 0) {
                break;
            }
            // 已存在
            if (hasCommentItem(tmp)) {
                break;
            }
            PageItem item = tmp.get(tmp.size() - 1);
            if (item == null) {
                break;
            }
            if (item.getCt() != 1) {
                break;
            }
            String fo = "打赏";
            if (jcount > 0) {
                String ts;
                int xxc = 99;
                if (jcount <= xxc) {
                    ts = jcount + "";
                } else {
                    ts = xxc + "+";
                }
                fo += "(".concat(ts).concat(")");
            }
            fo += "#";
            fo += "讨论";
            if (ccount > 0) {
                String ts;
                int xxc = 99;
                if (ccount <= xxc) {
                    ts = ccount + "";
                } else {
                    ts = xxc + "+";
                }
                fo += "(".concat(ts).concat(")");
            }
            item.setContent(fo);
            handled = true;
        } while (false);
        return handled;
    }

    /**
     * Only the first six items (indexes 0 to 5) are checked for a comment item (ct 2).
     */
    public static boolean hasCommentItem(ArrayList<PageItem> items) {
        if (items == null || items.size() == 0) {
            return false;
        }
        int size = items.size();
        boolean rv = false;
        for (int i = 0; i < size; i++) {
            if (items.get(i).getCt() == 2) {
                rv = true;
                break;
            }
            if (i >= 5) {
                break;
            }
        }
        return rv;
    }

    private void logPageItems(ArrayList<PageItem> items, String desTag) {
    }

    /**
     * Null when the current chapter has not been loaded into the cache.
     */
    public ArrayList<PageItem> getCurShowables() {
        int currChapter = readCursor.getChapterIndex();
        return segmentCache.get(currChapter);
    }

    public ArrayList<PageItem> getShowables(int chapterIndex) {
        return segmentCache.get(chapterIndex);
    }

    public int getStartShowableIndex() {
        return startShowableIndex;
    }

    public int getStartIndexOfShowable() {
        return startIndexOfShowable;
    }

    public int getEndShowableIndex() {
        return endShowableIndex;
    }

    public static void debugBitmap(Bitmap bitmap, boolean clear, String ss) {
    }

    /**
     * Helper for parseShowables: trims the text, removes every U+3000 and adds a two-character
     * U+3000 indent. Null, empty or blank input adds nothing and returns null.
     */
    protected final TextItem appendParagraph(ArrayList<PageItem> targets, String content) {
        TextItem result = null;
        if (content == null || content.length() == 0) {
        } else {
            final String tab = "\u3000";
            String line = content.trim().replaceAll(tab, "");
            if (StringUtil.isEmpty(line)) {

            } else {
                if (line.startsWith(tab)) {

                } else {
                    //没有空格
                    line = tab.concat(tab).concat(line.trim());
                }
                if ((tab + tab).equals(line) && targets.size() > 0 && targets.get(targets.size() - 1).getContent().equals
                        (line)) {

                } else {
                    result = new TextItem(line);
                    targets.add(result);
                }
            }
        }
        return result;
    }

    /**
     * Like appendParagraph, but the indent is added only for ct 0, and the new item gets the given
     * ct.
     */
    protected final TextItem appendIndentedParagraph(ArrayList<PageItem> targets, String content, int ct) {
        TextItem result = null;
        if (content == null || content.length() == 0) {
        } else {
            final String tab = "\u3000";
            String line = content.trim().replaceAll(tab, "");
            if (StringUtil.isEmpty(line)) {

            } else {
                if (line.startsWith(tab) || ct != 0) {
                } else {
                    //没有空格
                    line = tab.concat(tab).concat(line.trim());
                }
                if ((tab + tab).equals(line) && targets.size() > 0 && targets.get(targets.size() - 1).getContent().equals
                        (line)) {

                } else {
                    result = new TextItem(line);
                    result.setCt(ct);
                    targets.add(result);
                }
            }
        }
        return result;
    }

    /**
     * Time in ms of the last forward page turn; 0 means timing has not started since the last
     * reset.
     */
    private long readStartTime = 0;

    /**
     * Used both as the monitor that guards readStartTime and as the running total of counted
     * reading milliseconds.
     */
    private AtomicLong readTimeLock = new AtomicLong(0);

    private AtomicLong reserveCounter = new AtomicLong(0);

    private void resetReadTime() {
        synchronized (readTimeLock) {
            this.readStartTime = 0;
        }
    }

    private void setReadStartTime(long time) {
        synchronized (readTimeLock) {
            this.readStartTime = time;
        }
    }

    // 把阅读时间累加起来，单次最多计3分钟，不足2秒不计
    private void accumulateReadTime() {
        // The first turn only starts timing. Later turns add the elapsed time, capped at 180000 ms
        // and dropped under 2000 ms. Example: turns at 0 s, 1.5 s and 301.5 s add nothing, then
        // 180000 ms.
        if (readStartTime == 0) {
            setReadStartTime(System.currentTimeMillis());
        } else {
            long curr_time = System.currentTimeMillis();
            long spend = Math.min(curr_time - readStartTime, 3 * 60 * 1000);
            if (spend >= 2000) {
                readTimeLock.addAndGet(spend);
            }
            setReadStartTime(curr_time);
        }
    }

    /**
     * Example: font size 60 → (20 − 18) × 3 = 6; font size 45 → −9, so smaller fonts shorten the
     * line step.
     */
    private static int calcPaddingX(int fontSize) {
        return (fontSize / 3 - 18) * 3;
    }

    /**
     * Twice calcPaddingX: font size 60 → 12, giving an 80 px paragraph gap in buildPageInfo.
     */
    private static int calcPaddingY(int fontSize) {
        return (fontSize / 3 - 18) * 6;
    }

    private Paint boldPaint = null;

    private Paint notePaint = null;

    private Paint extraPaint = null;

    private Paint tempPaint = null;


    /**
     * Paint for chapter-tail text (ct 1) and for the title spacing. It reuses bodyPaint's
     * typeface, so bodyPaint must already exist, and sets color and size again on every call to
     * follow night mode.
     */
    private Paint getBoldPaint() {
        if (boldPaint == null) {
            boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boldPaint.setFakeBoldText(true);
        }
        boldPaint.setColor(ReadStyle.isNightMode() ? NIGHT_NOTE_COLOR : DAY_NOTE_COLOR);
        boldPaint.setTypeface(bodyPaint.getTypeface());
        boldPaint.setTextSize(fontSizePx * 16);
        return boldPaint;
    }

    /**
     * Paint for comment items (ct 2); like getBoldPaint, it refreshes color, typeface and 16-unit
     * size on every call.
     */
    private Paint getNotePaint() {
        if (notePaint == null) {
            notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        notePaint.setColor(ReadStyle.isNightMode() ? NIGHT_NOTE_COLOR : DAY_NOTE_COLOR);
        notePaint.setTypeface(bodyPaint.getTypeface());
        notePaint.setTextSize(fontSizePx * 16);
        return notePaint;
    }

    /**
     * Chooses the paint by ct: 1 bold, 2 note, anything else the body paint.
     */
    private Paint getPaintFor(PageItem item) {
        return item.getCt() == 1 ? getBoldPaint() : item.getCt() == 2 ? getNotePaint() : bodyPaint;
    }

    // 行距在10.1~11.1之间时，按与10.6的差值调整
    private int calcBaselineAdjust(float lineSpacing) {
        int result = 0;
        if (!(lineSpacing < 10.1f) && !(lineSpacing > 11.1f) && lineSpacing != 10.6f) {
            float diff = lineSpacing - 10.6f;
            // Example with fontSizePx 3: spacing 10.9 → 3 × 3 = 9 px more; 10.3 → 9 px less;
            // values outside the range add 0.
            result = Math.round(Math.abs(diff) * 10.0f) * fontSizePx;
            if (!(diff > 0.0f)) {
                result *= -1;
            }
        }
        return result;
    }

    private List<Bitmap> pageBitmaps = new ArrayList<>();


    /**
     * Computed once on first use; if dip2px throws, the value stays 0 and is computed again on the
     * next call.
     */
    private static int getFixedHeight() {
        if (fixedHeightPx <= 0) {
            try {
                fixedHeightPx = DensityUtil.dip2px(SupperApplication.getInstance(), 102.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fixedHeightPx;
    }

    /**
     * @return 一章的原文
     */
    protected abstract String getChapterContent(int chapterIndex) throws Exception;

    /**
     * 把一章的原文切成段（showable）：标题、正文各段、章节尾
     */
    protected abstract ArrayList<PageItem> parseShowables(String content, int chapterIndex) throws Exception;

    /**
     * @return 章节讨论所属的书
     */
    public String getDiscussBookId(int chapterIndex) {
        // Base builders file discussions under the book's own id; subclasses may map chapters
        // elsewhere.
        return bookSource.getBookID();
    }

    /**
     * @return 章节讨论所属的章节id
     */
    public String getDiscussChapterId(int chapterIndex) {
        // Uses the same chapter id as page items, so it is null wherever getChapterId gives null.
        return getChapterId(chapterIndex);
    }
}
