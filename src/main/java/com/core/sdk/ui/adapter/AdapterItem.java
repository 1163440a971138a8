package com.core.sdk.ui.adapter;

/**
 * 列表中的一项：数据D与状态S
 */
public interface AdapterItem<D, S> {
}
