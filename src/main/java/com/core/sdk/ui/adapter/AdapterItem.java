/*
 * A list item that exposes data D and state S. By default the data is the item itself, through an
 * unchecked cast, so a wrong D only fails as a ClassCastException where the caller uses the data.
 */
package com.core.sdk.ui.adapter;

/**
 * 列表中的一项：数据D与状态S
 */
public interface AdapterItem<D, S> {

    /**
     * @return 这一项的数据；没有另给数据的项，数据就是它自己
     */
    @SuppressWarnings("unchecked")
    default D getData() {
        return (D) this;
    }

    /**
     * @return 这一项的状态（选中等），没有状态时为null
     */
    default S getState() {
        return null;
    }
}
