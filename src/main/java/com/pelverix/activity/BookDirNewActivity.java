/*
 * Shows a three-tab list for a book open in the reader: chapter titles, bookmarks and notes. The
 * RadioGroup's checked id decides both what showTab lists and what pick returns. onCreate reads
 * the bookmarks from preferences right away, checks the chapter tab, then opens the book in the
 * background. When that finishes, chapterTitles and notes are filled in and the current tab is
 * redrawn. Tapping a row ends the activity with a result Intent whose action names the tab that
 * was showing.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.db.BookNoteDao;
import com.pelverix.model.Book;
import com.pelverix.model.Bookmark;
import com.pelverix.model.Note;
import com.pelverix.task.BookOpenInitTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import common.GsonUtil;
import reader.page.PageBuilder;

/**
 * 目录、书签与笔记（阅读界面打开）：点一项，把它交回阅读界面（ACTION_BOOK_DIR 与章节序号 "index"，
 * ACTION_BOOK_MARK 与书签 "data"，ACTION_BOOK_NOTE 与笔记 "data"）
 */
public class BookDirNewActivity extends ReaderSubPageActivity {

    /**
     * Used only on the background thread in loadChaptersAndNotes to read this book's notes.
     */
    @Inject
    BookNoteDao bookNoteDao;

    private Book book;

    private ListView listView;

    /**
     * Empty until BookOpenInitTask succeeds. Entry i is the title of chapter i, so a row position
     * doubles as a chapter index.
     */
    private final List<String> chapterTitles = new ArrayList<String>();

    /**
     * Kept newest first (see loadBookmarks). Row order in showTab matches this list, so pick can
     * index it by row position.
     */
    private List<Bookmark> bookmarks = new ArrayList<Bookmark>();

    /**
     * Replaced wholesale by the task's loaded list in onSuccess rather than added to.
     */
    private List<Note> notes = new ArrayList<Note>();

    /**
     * @param chapterIndex 当前所在的章节
     */
    public static Intent createIntent(Context context, Book book, int chapterIndex) {
        Intent intent = new Intent(context, BookDirNewActivity.class);
        intent.putExtra(KEY_TITLE, book.getBookTitle());
        intent.putExtra("book", book);
        // Read back in showTab to scroll the chapter tab to the chapter being read.
        intent.putExtra("index", chapterIndex);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_dir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getIntent().getSerializableExtra("book");
        listView = (ListView) findViewById(R.id.act_reader_sub_page_list);
        RadioGroup tabs = (RadioGroup) findViewById(R.id.act_book_dir_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(position);
            }
        });
        // The listener is already registered, so the check call just below fires showTab at once.
        // The chapter list is still empty at that point and is redrawn when loadChaptersAndNotes
        // finishes.
        bookmarks = loadBookmarks();
        tabs.check(R.id.act_book_dir_tab_dir);
        loadChaptersAndNotes();
    }

    /**
     * Reads the checked id from the view each time instead of keeping it in a field, so pick and
     * onSuccess always act on the tab that is visible now.
     */
    private int checkedTab() {
        return ((RadioGroup) findViewById(R.id.act_book_dir_tabs)).getCheckedRadioButtonId();
    }

    private void showTab(int tab) {
        List<String> rows = new ArrayList<String>();
        if (tab == R.id.act_book_dir_tab_mark) {
            for (Bookmark m : bookmarks) {
                rows.add(m.getTitle());
            }
        } else if (tab == R.id.act_book_dir_tab_note) {
            for (Note n : notes) {
                // Puts the note text above the selected text on a second line, e.g. content "nice"
                // and original "abc" give "nice\nabc". A null content shows only the original
                // text.
                rows.add(n.getContent() != null ? n.getContent() + "\n" + n.getOriginalText() : n.getOriginalText());
            }
        } else {
            rows.addAll(chapterTitles);
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        if (tab == R.id.act_book_dir_tab_dir) {
            // Only the chapter tab scrolls. getIntExtra defaults to 0, and Math.max turns a
            // negative index such as -1 into 0.
            listView.setSelection(Math.max(0, getIntent().getIntExtra("index", 0)));
        }
    }

    private void pick(int position) {
        // The tab is read at click time, and the rows were built from the same list in the same
        // order, so position picks the matching bookmark, note or chapter.
        int tab = checkedTab();
        Intent result;
        if (tab == R.id.act_book_dir_tab_mark) {
            result = new Intent("ACTION_BOOK_MARK").putExtra("data", (Serializable) bookmarks.get(position));
        } else if (tab == R.id.act_book_dir_tab_note) {
            result = new Intent("ACTION_BOOK_NOTE").putExtra("data", (Serializable) notes.get(position));
        } else {
            // The chapter tab returns the row position itself as the chapter index, e.g. the third
            // row returns 2.
            result = new Intent("ACTION_BOOK_DIR").putExtra("index", position);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * 书签按书存在 SharedPreferences "bookmarks"（AddBookmarkTask），新加的在前
     */
    private List<Bookmark> loadBookmarks() {
        // Bookmarks are stored per book as a JSON array under the book id. The "[]" default yields
        // an empty list when nothing has been saved.
        String saved = getSharedPreferences("bookmarks", MODE_PRIVATE).getString(book.getBookID(), "[]");
        List<Bookmark> list = GsonUtil.getGson().fromJson(saved, new TypeToken<List<Bookmark>>() {
        }.getType());
        // Reversed so the entry saved last is listed first.
        Collections.reverse(list);
        return list;
    }

    /**
     * 章节标题取自打开这本书的排版器，笔记取自笔记表
     */
    private void loadChaptersAndNotes() {
        // The open task is reused only for the PageBuilder its run returns. Chapter titles come
        // from that builder.
        new BookOpenInitTask(this, book, null, null, false) {
            private List<Note> loaded;

            @Override
            protected Object run() throws Exception {
                PageBuilder builder = (PageBuilder) super.run();
                // Notes are read on the same background pass and parked in loaded until onSuccess
                // hands them to the activity.
                loaded = bookNoteDao.getNotes(book.getBookID());
                return builder;
            }

            @Override
            protected void onSuccess(Object t) throws Exception {
                super.onSuccess(t);
                PageBuilder builder = (PageBuilder) t;
                chapterTitles.clear();
                for (int i = 0; i < builder.getChapterCount(); i++) {
                    chapterTitles.add(builder.getChapterTitle(i));
                }
                notes = loaded;
                // Redraws whichever tab is checked now, which may no longer be the chapter tab.
                showTab(checkedTab());
            }
        }.execute();
    }
}
