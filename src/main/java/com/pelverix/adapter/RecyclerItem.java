package com.pelverix.adapter;

/**
 * 可放进RecyclerView列表的数据
 */
public interface RecyclerItem {
}
