/*
 * Prepares a book for reading: it picks the starting position, builds a PageBuilder for the book's
 * type and lays out the starting chapter on the task's thread. run first swaps in the stored book
 * record if there is one and resolves the ReadRecord through startRecord. It then builds an online
 * or txt builder and clamps the chapter index into the builder's range. Next it may fetch a reward
 * ranking, registers the book's notes and lays out the current page; when an offset was given,
 * locate moves the position inside that chapter and layout runs again. readRecord, pageBuilder and
 * rewardRanking are filled by run and read afterwards through the getters.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReadStyle;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.model.Book;
import com.pelverix.model.Bookmark;
import com.pelverix.model.Chapter;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AnalyticsUtil;

import java.io.File;
import java.util.List;

import ads.RewardRanking;
import exceptions.BookFileNotFoundException;
import reader.page.OnlinePageBuilder;
import reader.page.PageBuilder;
import reader.page.TxtPageBuilder;

/**
 * 打开一本书：定下从哪里读起，按书的类型做出排版器（在线书取章节列表，本地 txt 读文件），
 * 把起始的一章排好。结果为 PageBuilder。
 * <p>
 * 起始位置：没给记录时用存着的阅读记录（没有时从头读）；给了记录且要求按它定位（forceLocate）时照用；
 * 否则给的章节与存着的是同一章时接着存着的位置读，不是同一章时从给的章节开头读
 */
public class BookOpenInitTask extends BaseRoboAsyncTask<Object> {

    @com.google.inject.Inject
    BookDao bookDao;

    @com.google.inject.Inject
    com.pelverix.db.BookNoteDao bookNoteDao;

    private Book book;

    private final ReadStyle readStyle;

    private final ReadRecord record;

    private final boolean initOpen;

    /**
     * 在起始的一章里的字符位置（章节各段的文字连起来数），-1 时不用
     */
    private final int offset;

    /**
     * The resolved starting position, set by run. The same instance goes to the builder's
     * constructor and to setReadCursor, and locate changes it in place.
     */
    private ReadRecord readRecord;

    private PageBuilder pageBuilder;

    private RewardRanking rewardRanking;

    /**
     * @param initOpen 打开阅读界面后的第一次打开
     */
    public BookOpenInitTask(Context context, Book book, ReadStyle readStyle, ReadRecord record, boolean initOpen) {
        super(context);
        this.book = book;
        this.readStyle = readStyle;
        this.record = record;
        this.initOpen = initOpen;
        // -1 means no in-chapter offset, and run only locates when offset is above 0.
        this.offset = -1;
    }

    /**
     * 打开在一个书签处
     */
    public BookOpenInitTask(Context context, Book book, ReadStyle readStyle, Bookmark bookmark) {
        super(context);
        this.book = book;
        this.readStyle = readStyle;
        ReadRecord r = ReadRecord.create(book.getBookID());
        r.setChapterIndex(bookmark.getChapterIndex());
        r.setStartShowableIndex(bookmark.getStartShowableIndex());
        r.setStartIndexOfShowable(bookmark.getStartIndexOfShowable());
        // forceLocate makes startRecord use this position even when a saved record points into the
        // same chapter.
        r.setForceLocate(true);
        this.record = r;
        this.initOpen = false;
        this.offset = -1;
    }

    /**
     * 打开在一章里的一处（书内搜索的结果）
     *
     * @param offset 章内的字符位置，章节各段的文字连起来数（见 {@link #locate(PageBuilder, int)}）
     */
    public BookOpenInitTask(Context context, Book book, ReadStyle readStyle, int chapterIndex, int offset) {
        super(context);
        this.book = book;
        this.readStyle = readStyle;
        ReadRecord r = ReadRecord.create(book.getBookID());
        r.setChapterIndex(chapterIndex);
        // Only the chapter is set here. locate fills the paragraph index and in-paragraph position
        // once the chapter's text has been laid out.
        r.setForceLocate(true);
        this.record = r;
        this.initOpen = false;
        this.offset = offset;
    }

    @Override
    protected Object run() throws Exception {
        if (book == null) {
            throw new IllegalArgumentException("no book to open");
        }
        // The shelf record replaces the passed-in book, so its stored fields, such as the book
        // type used below, take effect.
        Book stored = bookDao.getBook(book.getBookID());
        if (stored != null) {
            book = stored;
        }
        // With no style given, the saved reading style is used.
        ReadStyle style = readStyle != null ? readStyle : ReadStyleDao.getReadStyleDao().getReadStyle();
        readRecord = startRecord();
        PageBuilder builder;
        if (book.getBookType() == Book.BookType.ONLINE) {
            List<Chapter> chapters = OnlineBookOpenTask.loadChapters(book.getBookID());
            if (chapters == null || chapters.isEmpty()) {
                throw new IllegalStateException("book " + book.getBookID() + " has no chapters");
            }
            builder = new OnlinePageBuilder(getContext(), style, readRecord, book, chapters);
        } else if (book.getBookType() == Book.BookType.TXT) {
            builder = new TxtPageBuilder(getContext(), style, readRecord, book, bookFile());
        } else {
            throw new UnsupportedOperationException("format " + book.getBookFormat() + " is not supported");
        }
        // Clamping example: with 10 chapters and a record at chapter 12, the index becomes 9 and
        // the position resets to paragraph 0, position 0. A negative index becomes 0 without
        // touching the position. With zero chapters the first step gives -1 and the second gives
        // 0.
        int count = builder.getChapterCount();
        if (readRecord.getChapterIndex() >= count) {
            readRecord.setChapterIndex(count - 1);
            readRecord.setStartShowableIndex(0);
            readRecord.setStartIndexOfShowable(0);
        }
        if (readRecord.getChapterIndex() < 0) {
            readRecord.setChapterIndex(0);
        }
        // The reward ranking is requested only on the first open of an online book. A failure is
        // logged and leaves rewardRanking null.
        if (initOpen && book.getBookType() == Book.BookType.ONLINE) {
            try {
                java.util.Map<String, Object> body = new java.util.HashMap<String, Object>();
                body.put("bookId", book.getBookID());
                rewardRanking = services.ServerApi.post("/book/reward", body, RewardRanking.class);
            } catch (Exception e) {
                // 打赏榜取不到不影响打开
                com.core.sdk.core.Logger.e(tag, "reward ranking of " + book.getBookID() + ": " + e);
            }
        }
        // 这本书的笔记与划线，排版时画在文字下
        PageBuilder.addNotes(bookNoteDao.getNotes(book.getBookID()));
        // The cursor must be set before getCurPageInfo so the layout starts at the resolved
        // position.
        builder.setReadCursor(readRecord);
        // 起始的一章在这里（工作线程上）取来排好，界面上只排页
        builder.getCurPageInfo();
        // Only positive offsets are located. If locate finds no paragraph for the offset, the
        // first layout is kept as it is.
        if (offset > 0 && locate(builder, offset)) {
            // The cursor is set again and the page is laid out again so the builder picks up the
            // paragraph and position that locate wrote.
            builder.setReadCursor(readRecord);
            builder.getCurPageInfo();
        }
        pageBuilder = builder;
        return builder;
    }

    /**
     * 把打开的位置移到起始一章的第 offset 个字符（章节各段的文字连起来数）所在的段与段内位置
     *
     * @return 找到了这个位置
     */
    private boolean locate(PageBuilder builder, int offset) {
        java.util.List<reader.page.PageItem> items = builder.getCurShowables();
        // With no laid-out paragraphs there is nothing to walk, so the position is left unchanged.
        if (items == null) {
            return false;
        }
        int start = 0;
        // Worked example: with paragraph lengths 5, 0 and 7 and offset 9, start becomes 5 after
        // the first paragraph and the empty one adds nothing. Since 9 < 5 + 7, the result is
        // paragraph 2, position 4. An offset at or past the total length returns false.
        for (int i = 0; i < items.size(); i++) {
            String content = items.get(i).getContent();
            // A paragraph with null content counts as length 0, so it can never hold the offset.
            int len = content == null ? 0 : content.length();
            if (offset < start + len) {
                readRecord.setStartShowableIndex(i);
                readRecord.setStartIndexOfShowable(offset - start);
                return true;
            }
            start += len;
        }
        return false;
    }

    private ReadRecord startRecord() throws Exception {
        ReadRecord saved = ReadRecordDao.getReadRecordDao().getReadRecord(book.getBookID());
        // With no record given, the saved record is used; when there is none, a new record is
        // created for the book.
        if (record == null) {
            return saved != null ? saved : ReadRecord.create(book.getBookID());
        }
        ReadRecord r = record.copy();
        // The book id comes from the resolved book, not from the record that was passed in.
        r.setBookId(book.getBookID());
        // The saved position wins only when the record is not forced, both records name the same
        // chapter, and the given record points at paragraph 0, position 0. For example, given
        // chapter 3 at 0/0 and a saved record at chapter 3, paragraph 8, reading resumes at
        // paragraph 8.
        if (!r.isForceLocate() && saved != null && saved.getChapterIndex() == r.getChapterIndex()
                && r.getStartShowableIndex() == 0 && r.getStartIndexOfShowable() == 0) {
            return saved;
        }
        return r;
    }

    /**
     * @return txt 书的文件：导入的书是导入时的文件，书城的书是下载的文件（没有时先下载）
     */
    private File bookFile() throws Exception {
        String url = book.getBookURL();
        // A URL that is not http or https is taken as a local path. It is returned when a file
        // exists there or when the book is marked as imported.
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            File imported = new File(url);
            if (imported.isFile() || book.isImportedBook()) {
                return imported;
            }
        }
        // Otherwise the downloaded copy is used and fetched once if it is missing. If it is still
        // missing, for example because download returned false, BookFileNotFoundException is
        // thrown with the path.
        File file = new File(AnalyticsUtil.getBookPath(book));
        if (!file.isFile()) {
            BookDownloadHelper.download(book);
        }
        if (!file.isFile()) {
            throw new BookFileNotFoundException(file.getAbsolutePath());
        }
        return file;
    }

    public boolean isInitOpen() {
        return initOpen;
    }

    public Book getBook() {
        return book;
    }

    /**
     * @return 在线书第一次打开时取到的打赏榜，没有取到时为 null
     */
    public RewardRanking getRewardRanking() {
        return rewardRanking;
    }

    /**
     * @return 打开的位置
     */
    public ReadRecord getReadRecord() {
        return readRecord;
    }

    public PageBuilder getPageBuilder() {
        return pageBuilder;
    }

    /**
     * @return 起始的一章还没排好（出错时）
     */
    public boolean isLoadingPending() {
        // True when run failed before pageBuilder was set, or when the builder has no laid-out
        // paragraphs.
        return pageBuilder == null || pageBuilder.getCurShowables() == null;
    }
}
