/*
 * A least-recently-used cache keyed by chapter index. The access-ordered LinkedHashMap moves an
 * entry to the end on each get or put, and the oldest entry is evicted when a put takes the size
 * over capacity. All methods lock on the cache object.
 */
package com.pelverix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按章节序号缓存分好段的内容，只留最近用过的几章
 */
public class SegmentCache<T> {

	private final LinkedHashMap<Integer, T> map;

	public SegmentCache(final int capacity) {
		// true selects access order, so get refreshes an entry but contains, which uses
		// containsKey, does not.
		this.map = new LinkedHashMap<Integer, T>(capacity + 1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, T> eldest) {
				// For example, with capacity 3: put 1, 2, 3, get 1, then put 4 evicts 2. With
				// capacity 0, every put is removed at once.
				return size() > capacity;
			}
		};
	}

	public synchronized T get(int index) {
		return map.get(index);
	}

	public synchronized void put(int index, T value) {
		map.put(index, value);
	}

	public synchronized boolean contains(int index) {
		return map.containsKey(index);
	}

	public synchronized void clear() {
		map.clear();
	}
}
