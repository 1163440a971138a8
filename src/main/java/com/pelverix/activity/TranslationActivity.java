/*
 * Reader sub-page titled "翻译" that shows the text passed in the intent as one row of the list
 * act_reader_sub_page_list.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelverix.R;

import java.util.Collections;

/**
 * 翻译（阅读界面选中文字后打开）：列出要翻译的文字
 */
public class TranslationActivity extends ReaderSubPageActivity {

    public static Intent createIntent(Context context, String text) {
        Intent intent = new Intent(context, TranslationActivity.class);
        intent.putExtra(KEY_TITLE, "翻译");
        // The text travels in the "text" extra and is read back in onCreate.
        intent.putExtra("text", text);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ListView) findViewById(R.id.act_reader_sub_page_list)).setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, Collections.singletonList(getIntent().getStringExtra("text"))));
    }
}
