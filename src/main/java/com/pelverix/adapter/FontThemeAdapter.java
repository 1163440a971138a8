/*
 * Supplies one centered text cell per reading theme, showing its name in its own text color over
 * its background. addItem wraps each theme and its ThemeState in an anonymous AdapterItem.
 * getItems returns the live list itself, so callers work on the same items the adapter binds.
 * getView reads the state on every bind to mark the selected cell.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.model.ReadTheme;

import java.util.ArrayList;
import java.util.List;

import state.ThemeState;

/**
 * 阅读背景的选择：每个背景一格，显示背景色和名称，选中的加框
 */
public class FontThemeAdapter extends BaseAdapter {

    private final Context context;

    private final List<AdapterItem<ReadTheme, ThemeState>> items = new ArrayList<AdapterItem<ReadTheme, ThemeState>>();

    public FontThemeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Nothing is notified here; the caller must add themes before the list is shown or call
     * notifyDataSetChanged itself.
     */
    public void addItem(final ReadTheme theme, final ThemeState state) {
        items.add(new AdapterItem<ReadTheme, ThemeState>() {
            @Override
            public ReadTheme getData() {
                return theme;
            }

            @Override
            public ThemeState getState() {
                return state;
            }
        });
    }

    public List<AdapterItem<ReadTheme, ThemeState>> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AdapterItem<ReadTheme, ThemeState> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        AdapterItem<ReadTheme, ThemeState> item = items.get(position);
        ReadTheme theme = item.getData();
        view.setGravity(Gravity.CENTER);
        view.setText(theme.getName());
        view.setTextColor(theme.getTextColor());
        // A positive drawable resource takes priority over the plain color; zero or less means the
        // theme has no drawable.
        if (theme.getBgRes() > 0) {
            view.setBackgroundResource(theme.getBgRes());
        } else {
            view.setBackgroundColor(theme.getBgColor());
        }
        // A missing state counts as unselected. Unselected cells are drawn at 70% opacity, and the
        // selected one at full opacity with the selected state set.
        boolean selected = item.getState() != null && item.getState().isSelected();
        view.setSelected(selected);
        view.setAlpha(selected ? 1f : 0.7f);
        return view;
    }
}
