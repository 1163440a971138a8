/*
 * Shows the comments on one chapter as plain rows of user, full-width colon, content. The book and
 * chapter ids from the launching Intent go to the comment service in the background, and the list
 * is filled when the load succeeds.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.ChapterComment;

import java.util.ArrayList;
import java.util.List;

import services.BookCommentService;

/**
 * 章节讨论（阅读界面打开）：列出这一章的评论，每行是写评论的人和评论
 */
public class BookReadChapterDiscussActivity extends ReaderSubPageActivity {

    @Inject
    BookCommentService bookCommentService;

    public static Intent createIntent(Context context, String bookId, String chapterId, Book book) {
        Intent intent = new Intent(context, BookReadChapterDiscussActivity.class);
        // A null book gives an empty title. The null book is still put as the "book" extra.
        intent.putExtra(KEY_TITLE, book != null ? book.getBookTitle() : "");
        intent.putExtra("book_id", bookId);
        intent.putExtra("chapter_id", chapterId);
        intent.putExtra("book", book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String bookId = getIntent().getStringExtra("book_id");
        final String chapterId = getIntent().getStringExtra("chapter_id");
        new BaseRoboAsyncTask<List<ChapterComment>>(this) {
            @Override
            protected List<ChapterComment> run() throws Exception {
                // Only the two id extras are used for loading; the "book" extra is not read here.
                return bookCommentService.loadChapterComments(bookId, chapterId);
            }

            @Override
            protected void onSuccess(List<ChapterComment> comments) throws Exception {
                super.onSuccess(comments);
                List<String> rows = new ArrayList<String>();
                for (ChapterComment c : comments) {
                    // Each row joins getUser() and getContent() with a full-width colon, e.g.
                    // "Ann：great chapter".
                    rows.add(c.getUser() + "：" + c.getContent());
                }
                ((ListView) findViewById(R.id.act_reader_sub_page_list)).setAdapter(new ArrayAdapter<String>(
                        BookReadChapterDiscussActivity.this, android.R.layout.simple_list_item_1, rows));
            }
        }.execute();
    }
}
