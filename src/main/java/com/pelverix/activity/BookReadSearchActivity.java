/*
 * Searches the open book chapter by chapter for the typed word, then returns the tapped hit to the
 * reader. search reuses BookOpenInitTask to get a PageBuilder in the background. It moves the
 * builder's read cursor to each chapter in turn, joins the chapter's item texts, and records every
 * match position with a short snippet. The parallel lists hits and texts are handed to the adapter
 * in onSuccess in the same order.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.core.sdk.core.Logger;

import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.model.Book;
import com.pelverix.util.SearchModel;
import com.pelverix.task.BookOpenInitTask;

import java.util.ArrayList;
import java.util.List;

import common.StringUtil;
import reader.page.PageBuilder;
import reader.page.PageItem;

/**
 * 书内搜索（阅读界面打开）：在书的各章里找输入的文字，列出命中处；点一处，把它（"search_result"）交回阅读界面。
 * 命中处的位置是章内的字符位置，章节各段的文字连起来数（BookOpenInitTask 按它定位）。要购买的章节跳过
 */
public class BookReadSearchActivity extends ReaderSubPageActivity {

    private Book book;

    private EditText input;

    private GlobalSearchAdapter adapter;

    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, BookReadSearchActivity.class);
        intent.putExtra(KEY_TITLE, book.getBookTitle());
        intent.putExtra("book", book);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_reader_sub_page_input;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getIntent().getSerializableExtra("book");
        input = (EditText) findViewById(R.id.act_reader_sub_page_input);
        input.setHint(R.string.book_search_hint);
        Button ok = (Button) findViewById(R.id.act_reader_sub_page_ok);
        ok.setText(R.string.book_search_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are dropped, so whitespace-only input searches
                // nothing.
                search(input.getText().toString().trim());
            }
        });
        ListView list = (ListView) findViewById(R.id.act_reader_sub_page_list);
        adapter = new GlobalSearchAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the adapter's item at the tapped row as "search_result" and closes the
                // page.
                setResult(RESULT_OK, new Intent().putExtra("search_result", adapter.getItem(position)));
                finish();
            }
        });
    }

    private void search(final String word) {
        // Needed for the loop below: an empty word matches at every index, and since the loop
        // steps by word.length(), it would never advance.
        if (StringUtil.isEmpty(word)) {
            return;
        }
        adapter.destory();
        // Parallel lists: index i in hits and in texts describe the same match.
        final List<SearchModel.SearchResultItem> hits = new ArrayList<SearchModel.SearchResultItem>();
        final List<String> texts = new ArrayList<String>();
        new BookOpenInitTask(this, book, null, null, false) {
            @Override
            protected Object run() throws Exception {
                PageBuilder builder = (PageBuilder) super.run();
                for (int i = 0; i < builder.getChapterCount(); i++) {
                    // A fresh record per chapter, with only the chapter index set, points the
                    // builder at chapter i.
                    ReadRecord r = ReadRecord.create(book.getBookID());
                    r.setChapterIndex(i);
                    builder.setReadCursor(r);
                    try {
                        // Loads the current chapter's page info. A failure here skips this chapter
                        // instead of aborting the whole search.
                        builder.getCurPageInfo();
                    } catch (Exception e) {
                        // 要购买或取不到的章节不搜
                        Logger.e("BookReadSearchActivity", "chapter " + i + " not searched: " + e);
                        continue;
                    }
                    StringBuilder text = new StringBuilder();
                    for (PageItem item : builder.getCurShowables()) {
                        // Null item content counts as empty, so match offsets are counted over the
                        // chapter's joined text.
                        text.append(item.getContent() == null ? "" : item.getContent());
                    }
                    // Matches do not overlap, because the next search starts after the previous
                    // match; e.g. "aa" in "aaaa" hits at 0 and 2 only.
                    for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + word.length())) {
                        hits.add(new SearchModel.SearchResultItem(i, at));
                        // The snippet takes up to 10 characters on each side, clamped to the text.
                        // E.g. at=4, word length 2, text length 30 gives substring(0, 16).
                        int from = Math.max(0, at - 10);
                        texts.add(builder.getChapterTitle(i) + "：" + text.substring(from, Math.min(text.length(), at + word.length() + 10)).trim());
                    }
                }
                return builder;
            }

            @Override
            protected void onSuccess(Object t) throws Exception {
                super.onSuccess(t);
                // Pairs each hit with its snippet by shared index.
                for (int i = 0; i < hits.size(); i++) {
                    adapter.addItem(hits.get(i), texts.get(i));
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
