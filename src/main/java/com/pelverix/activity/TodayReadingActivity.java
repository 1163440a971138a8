/*
 * Page titled from shelf_page_today that loads the shelf recommendation from the server and lists
 * its item by title. Tapping a row passes that item's land value to AdvertNavigator. When there is
 * no item, the no-book text is shown.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.AdvertNavigator;

import java.util.ArrayList;
import java.util.List;

import ads.RecommendItem;
import ads.ShelfRecommendation;
import services.BookService;

/**
 * 今日必读：服务器推荐的书，点了打开它的落地页
 */
public class TodayReadingActivity extends ShelfPageActivity {

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, TodayReadingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.shelf_page_today));
        new BaseRoboAsyncTask<ShelfRecommendation>(this) {
            @Override
            protected ShelfRecommendation run() throws Exception {
                return new BookService().getRecommendation();
            }

            @Override
            protected void onSuccess(ShelfRecommendation r) throws Exception {
                super.onSuccess(r);
                final List<RecommendItem> items = new ArrayList<RecommendItem>();
                // Only the recommendation's single info item is taken, so the list has zero or one
                // row. A null response or a null info gives the empty text.
                if (r != null && r.getInfo() != null) {
                    items.add(r.getInfo());
                }
                List<String> rows = new ArrayList<String>();
                for (RecommendItem i : items) {
                    rows.add(i.getTitle());
                }
                ListView list = showTextList(rows);
                showEmpty(items.isEmpty() ? getString(R.string.shelf_page_no_book) : null);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // items is final and captured, and its positions match the rows built from
                        // it.
                        AdvertNavigator.navigate(TodayReadingActivity.this, items.get(position).getLand());
                    }
                });
            }
        }.execute();
    }
}
