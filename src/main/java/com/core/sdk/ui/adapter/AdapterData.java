package com.core.sdk.ui.adapter;

/**
 * 列表项的数据
 */
public interface AdapterData {
}
