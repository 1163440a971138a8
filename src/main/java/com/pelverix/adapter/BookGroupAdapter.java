/*
 * Lists book groups as plain padded text rows, for choosing which group to move into. Each BookBag
 * is wrapped in a ShelfAdapter.Item with no state, and getView casts the item's data back to
 * BookBag to show its group name. destory empties the list and notifies the view.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.model.BookBag;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组列表（选择移入哪个分组）
 */
public class BookGroupAdapter extends BaseAdapter {

    private final Context context;

    private final List<AdapterItem> items = new ArrayList<AdapterItem>();

    public BookGroupAdapter(Context context, List<BookBag> groups) {
        this.context = context;
        // A null group list leaves the adapter empty instead of failing.
        if (groups != null) {
            for (BookBag g : groups) {
                items.add(new ShelfAdapter.Item(g, null));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AdapterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView. Padding is 12dp converted to pixels,
        // for example 36 px at density 3.0.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(((BookBag) items.get(position).getData()).getGroupName());
        return tv;
    }

    public void destory() {
        items.clear();
        notifyDataSetChanged();
    }
}
