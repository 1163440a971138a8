/*
 * Base for simple shelf pages. onCreate binds the title, content frame and empty-text views from
 * act_shelf_page and makes the back view finish the page. Subclasses set a title with setPageTitle
 * and fill the content through setContent, usually via showBookList or showTextList. Each fill
 * replaces what was shown before, and showEmpty toggles the overlay text.
 */
package com.pelverix.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架打开的简单页面：标题栏（带返回）加内容区；内容多为书的列表
 */
public abstract class ShelfPageActivity extends SupperActivity {

    protected TextView titleView;

    protected FrameLayout contentLayout;

    protected TextView emptyView;

    @Override
    protected int getContentView() {
        return R.layout.act_shelf_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view fields stay null until this point, so subclasses must call super.onCreate
        // before using them.
        titleView = (TextView) findViewById(R.id.act_shelf_page_title);
        contentLayout = (FrameLayout) findViewById(R.id.act_shelf_page_content);
        emptyView = (TextView) findViewById(R.id.act_shelf_page_empty);
        findViewById(R.id.act_shelf_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void setPageTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 没有内容时显示的文字，null 时不显示
     */
    protected void showEmpty(String text) {
        emptyView.setText(text);
        // Null hides the view; an empty string still shows it.
        emptyView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    protected void setContent(View view) {
        // The frame holds a single child, so any earlier content is removed.
        contentLayout.removeAllViews();
        contentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 点了列表中的一本书
     */
    protected interface OnBookClickListener {
        void onBookClick(Book book);
    }

    /**
     * 书的列表：每行书名与作者
     */
    protected ListView showBookList(final List<Book> books, final OnBookClickListener listener) {
        List<String> rows = new ArrayList<String>();
        for (Book b : books) {
            // For example, title A and author B give "A  B"; a null author gives just the title.
            rows.add(b.getBookTitle() + (b.getBookAuthor() == null ? "" : "  " + b.getBookAuthor()));
        }
        ListView list = showTextList(rows);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The position indexes books directly because the rows were built in the same
                    // order.
                    listener.onBookClick(books.get(position));
                }
            }
        });
        // An empty list shows the no-book text, and a non-empty one hides it.
        showEmpty(books.isEmpty() ? getString(R.string.shelf_page_no_book) : null);
        return list;
    }

    protected ListView showTextList(List<String> rows) {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContent(list);
        return list;
    }

    protected static Context appContext(Context context) {
        return context.getApplicationContext();
    }
}
