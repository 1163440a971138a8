/*
 * Shows search results as text rows. Each result and its display extra are kept in two parallel
 * lists that addItem always appends to together, so the same index matches in both. getView shows
 * the extra when there is one, and otherwise a chapter number; destory clears both lists and
 * notifies.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelverix.util.SearchModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 书内搜索的结果列表
 */
public class GlobalSearchAdapter extends BaseAdapter {

    private final Context context;

    private final List<SearchModel.SearchResultItem> items = new ArrayList<SearchModel.SearchResultItem>();

    private final List<Object> extras = new ArrayList<Object>();

    public GlobalSearchAdapter(Context context) {
        this.context = context;
    }

    /**
     * @param extra 显示用的附加内容（如命中处的文字），可为 null
     */
    public void addItem(SearchModel.SearchResultItem item, Object extra) {
        items.add(item);
        extras.add(extra);
    }

    /**
     * 列表不再使用：清空
     */
    public void destory() {
        items.clear();
        extras.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SearchModel.SearchResultItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Object extra = extras.get(position);
        // Without an extra, the row shows the chapter index plus one, so chapter index 0 reads as
        // 1.
        view.setText(extra != null ? extra.toString() : String.valueOf(items.get(position).getChapterIndex() + 1));
        return view;
    }
}
