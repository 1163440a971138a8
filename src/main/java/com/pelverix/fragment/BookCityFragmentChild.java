/*
 * Holds the book city's channels in one static copy-on-write list shared by all callers, and sets
 * up channel-page RecyclerViews as a plain top-to-bottom list.
 */
package com.pelverix.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelverix.model.CityChannel;
import com.pelverix.recyclerview.WrapRecyclerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 书城的频道页
 */
public class BookCityFragmentChild {

    /**
     * 书城的频道，书城载入频道时填入
     */
    private static final List<CityChannel> channels = new CopyOnWriteArrayList<CityChannel>();

    /**
     * 竖直排列的列表，项的变化不做动画
     */
    public static void initRecyclerView(WrapRecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
        // A null animator turns off change animations, so item updates redraw without cross-fades.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(false);
    }

    /**
     * @return 书城的频道（按频道序号）
     */
    public static List<CityChannel> getChannels() {
        // Returns the live shared list, not a copy; iterating it stays valid while another thread
        // adds channels.
        return channels;
    }
}
