/*
 * Base for sub-pages opened from the reader: it uses act_reader_sub_page as its layout, shows the
 * KEY_TITLE extra as the title and finishes when back is tapped.
 */
package com.pelverix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;

/**
 * 阅读界面打开的二级页面的基类：顶栏（返回、标题）和一个列表
 */
public abstract class ReaderSubPageActivity extends SupperActivity {

    protected static final String KEY_TITLE = "title";

    @Override
    protected int getContentView() {
        return R.layout.act_reader_sub_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = (TextView) findViewById(R.id.act_reader_sub_page_title);
        // A missing extra gives null, which leaves the title empty.
        title.setText(getIntent().getStringExtra(KEY_TITLE));
        findViewById(R.id.act_reader_sub_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
