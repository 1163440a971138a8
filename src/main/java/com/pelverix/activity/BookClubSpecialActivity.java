/*
 * Only builds the intent that opens this reader subpage. The title comes from the club info, and
 * the info and the cartoon flag go in as extras.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import com.pelverix.model.Book;
import com.pelverix.model.BookClubInfo;

/**
 * 书友圈（阅读界面打开）
 */
public class BookClubSpecialActivity extends ReaderSubPageActivity {

    /**
     * clubInfo must not be null, since getTitle is called on it.
     */
    public static Intent createIntent(Context context, BookClubInfo clubInfo, boolean cartoon) {
        Intent intent = new Intent(context, BookClubSpecialActivity.class);
        intent.putExtra(KEY_TITLE, clubInfo.getTitle());
        intent.putExtra("club_info", clubInfo);
        intent.putExtra("cartoon", cartoon);
        return intent;
    }
}
