/*
 * Loads the book's chapter list in the background and keeps the chapters from the start chapter
 * on. Row 0 is the download-all row, so list position p stands for chapters[p-1]. A chapter counts
 * as downloaded when its file exists and is non-empty. It counts as downloadable when
 * canAutoDownload reports STATUS_OK. Clicks queue DownloadTask entries, and chapter-downloaded
 * events rebuild the rows on the UI thread.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.core.sdk.core.Event;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.model.Chapter;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.DownloadTask;
import com.pelverix.task.LoadChapterListTask;
import com.pelverix.task.online.OnlineBookOpenTask;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.AnalyticsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import common.ToastUtil;

/**
 * 批量下载章节（阅读界面打开）：列出从起始章节起的各章，第一行“全部下载”把其中免费或已买、还没下载的章节都加入下载，
 * 点一章只下载这一章。每章标出已下载或需购买，下载完一章就刷新
 */
public class BatchDownloadActivity extends ReaderSubPageActivity implements AdapterView.OnItemClickListener {

    /**
     * Read from the intent in onCreate and then dereferenced without a null check, so callers must
     * always pass a book.
     */
    private Book book;

    private ListView list;

    /**
     * 从起始章节起的各章
     */
    private final List<Chapter> chapters = new ArrayList<Chapter>();

    /**
     * @param chapterId 从这一章起
     */
    public static Intent createIntent(Context context, Book book, String chapterId) {
        // Puts only chapter_id, so if that id is not found, startIndex falls back to index, which
        // defaults to 0.
        Intent intent = new Intent(context, BatchDownloadActivity.class);
        intent.putExtra(KEY_TITLE, book.getBookTitle());
        intent.putExtra("book", book);
        intent.putExtra("chapter_id", chapterId);
        return intent;
    }

    /**
     * @param chapterIndex 从这一章起
     */
    public static Intent createIntent(Context context, Book book, int chapterIndex) {
        Intent intent = new Intent(context, BatchDownloadActivity.class);
        intent.putExtra(KEY_TITLE, book.getBookTitle());
        intent.putExtra("book", book);
        intent.putExtra("index", chapterIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getIntent().getSerializableExtra("book");
        list = (ListView) findViewById(R.id.act_reader_sub_page_list);
        list.setOnItemClickListener(this);
        new LoadChapterListTask(this, book.getBookID()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                // Unchecked cast; the task is expected to deliver a List of Chapter.
                List<Chapter> all = (List<Chapter>) o;
                int start = startIndex(all);
                chapters.clear();
                // addAll copies out of the subList view. With 50 chapters and start 10, this keeps
                // 40 chapters, shown as 41 rows.
                chapters.addAll(all.subList(start, all.size()));
                showChapters();
            }
        }.execute();
    }

    /**
     * 起始章节：按章节id找，没有id或找不到时用章节序号
     */
    private int startIndex(List<Chapter> all) {
        String chapterId = getIntent().getStringExtra("chapter_id");
        // The id is tried first; the index is used only when there is no id or it matches no
        // chapter.
        if (chapterId != null) {
            for (int i = 0; i < all.size(); i++) {
                if (chapterId.equals(all.get(i).getId())) {
                    return i;
                }
            }
        }
        int index = getIntent().getIntExtra("index", 0);
        // Out-of-range values start from the beginning: with 50 chapters, an index of 60 or -1
        // gives 0.
        return index < 0 || index >= all.size() ? 0 : index;
    }

    private void showChapters() {
        List<String> rows = new ArrayList<String>();
        // This extra first row is why click positions are shifted by one.
        rows.add("全部下载");
        for (Chapter c : chapters) {
            // The downloaded check comes first, so a downloaded chapter is labelled downloaded
            // even if it would otherwise need buying.
            if (isDownloaded(c)) {
                rows.add(c.getTitle() + "（已下载）");
            } else if (!canDownload(c)) {
                rows.add(c.getTitle() + "（需购买）");
            } else {
                rows.add(c.getTitle());
            }
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    private boolean isDownloaded(Chapter chapter) {
        File file = new File(AnalyticsUtil.getChapterFilePath(book.getBookID(), chapter.getId()));
        // A zero-length file counts as not downloaded, so the chapter can be queued again.
        return file.isFile() && file.length() > 0;
    }

    /**
     * 免费或已买的章节才能下载
     */
    private boolean canDownload(Chapter chapter) {
        // Passes the chapter's own coin price.
        return OnlineBookOpenTask.canAutoDownload(chapter, book, chapter.getCoin()) == OnlineBookOpenTask.STATUS_OK;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<Chapter> wanted = new ArrayList<Chapter>();
        if (position == 0) {
            // All chapters are taken here; the loop below drops those already downloaded or not
            // allowed.
            wanted.addAll(chapters);
        } else {
            Chapter chapter = chapters.get(position - 1);
            // A single chapter that is not allowed gets a buy prompt and nothing is queued.
            if (!canDownload(chapter)) {
                ToastUtil.show(this, "请先购买本章");
                return;
            }
            wanted.add(chapter);
        }
        User user = AccountUtils.getUser();
        // Without a logged-in user, the downloads are queued with an empty user id.
        String userId = user != null ? user.getUserID() : "";
        int count = 0;
        for (Chapter chapter : wanted) {
            // Clicking a chapter that is already downloaded queues nothing and shows no toast.
            if (!isDownloaded(chapter) && canDownload(chapter)) {
                DownloadTask.addToDownload(this, null, chapter, userId, book);
                count++;
            }
        }
        if (count > 0) {
            ToastUtil.show(this, "已加入到下载列表!");
        }
    }

    @Override
    public void executeEvent(Event event) {
        super.executeEvent(event);
        // Any chapter-downloaded event, even for another book, rebuilds every row. Because the
        // rebuild touches views, it is posted to the UI thread.
        if (event.getWhat() == SettingService.eventCodeChapterDownloaded) {
            postRunOnUi(new UITask(this) {
                @Override
                public void run() {
                    showChapters();
                }
            });
        }
    }
}
