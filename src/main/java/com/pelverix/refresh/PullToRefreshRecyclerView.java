/*
 * Declares only the refresh callback; the class has no fields or methods.
 */
package com.pelverix.refresh;

/**
 * 下拉刷新的列表
 */
public class PullToRefreshRecyclerView {

    /**
     * 下拉到位松手时回调
     */
    public interface OnRefreshListener {
        void onRefresh();
    }
}
