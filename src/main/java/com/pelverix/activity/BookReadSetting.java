/*
 * Shows two checkable rows, volume-key paging and paragraph indent, set from the ReadStyle passed
 * in. Each tap copies that row's new checked state into the ReadStyle and sends the whole style as
 * an event to the reading activity. Changes therefore apply one at a time, without waiting for
 * this page to close.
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
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.core.ReadStyle;
import com.pelverix.service.SettingService;

/**
 * 更多阅读设置（阅读界面打开）：音量键翻页、段首缩进。每改一项就把样式交给阅读界面（保存并重排）
 */
public class BookReadSetting extends ReaderSubPageActivity implements AdapterView.OnItemClickListener {

    private ReadStyle readStyle;

    private ListView list;

    public static Intent createIntent(Context context, ReadStyle readStyle, Book book) {
        Intent intent = new Intent(context, BookReadSetting.class);
        intent.putExtra(KEY_TITLE, "更多设置");
        intent.putExtra("read_style", readStyle);
        intent.putExtra("book", book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readStyle = (ReadStyle) getIntent().getSerializableExtra("read_style");
        // Without a style there is nothing to show or edit, so the page closes.
        if (readStyle == null) {
            finish();
            return;
        }
        list = (ListView) findViewById(R.id.act_reader_sub_page_list);
        // Multiple-choice mode lets each row toggle on its own and keeps its checked state in the
        // ListView.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                new String[]{"音量键翻页", "段首缩进"}));
        // Only volume-key mode 1 shows as checked; any other value shows unchecked.
        list.setItemChecked(0, readStyle.getVolumeKeyMode() == 1);
        list.setItemChecked(1, readStyle.isIndentEnabled());
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // ListView toggles the row's checked state before calling the click listener, so
            // isItemChecked already gives the new value.
            readStyle.setVolumeKeyMode(list.isItemChecked(0) ? 1 : 0);
        } else {
            // Any position other than 0 is treated as the indent row.
            readStyle.setIndentEnabled(list.isItemChecked(1));
        }
        // Sends the edited style to the reading activity's location on every tap.
        Event event = new Event(findLocation(BookReadingActivityNew.class), SettingService.EVENT_READ_STYLE_CHANGED);
        event.setData(readStyle);
        sendEvent(event);
    }
}
