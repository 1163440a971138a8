/*
 * VIP zone page that loads VIP books in the background and lists them, each opening its book
 * detail page. onResume sets the title from the cached VIP info, so the title is refreshed every
 * time the page returns to the front.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.VipInfo;
import com.pelverix.util.AccountUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import services.BookService;

/**
 * VIP专区：VIP期间免费阅读的书（服务器给出），标题带上VIP的有效期；点书进详情
 */
public class VIPZoneActivity extends ShelfPageActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, VIPZoneActivity.class);
        // A context that is not an activity needs NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BaseRoboAsyncTask<List<Book>>(this) {
            @Override
            protected List<Book> run() throws Exception {
                return new BookService().loadVipBooks();
            }

            @Override
            protected void onSuccess(List<Book> books) throws Exception {
                super.onSuccess(books);
                showBookList(books, new OnBookClickListener() {
                    @Override
                    public void onBookClick(Book book) {
                        startActivity(BookDetailsActivity.createIntent(VIPZoneActivity.this, book, false));
                    }
                });
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 开通VIP回来后有效期会变
        VipInfo vipInfo = AccountUtils.getVipInfo();
        // The end date appears only when vipFreeTime is positive. vipEndTime is treated as
        // milliseconds and formatted as yyyy-MM-dd; otherwise the plain zone title is used.
        if (vipInfo != null && vipInfo.getVipFreeTime() > 0) {
            String until = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(vipInfo.getVipEndTime()));
            setPageTitle(getString(R.string.web_vip_until, until));
        } else {
            setPageTitle(getString(R.string.web_vip_zone));
        }
    }
}
