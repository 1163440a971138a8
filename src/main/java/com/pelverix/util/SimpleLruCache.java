/*
 * Keeps at most maxSize string-keyed values in a LinkedHashMap under one lock, evicting the oldest
 * inserted key when a new key would go over the limit; reads never change the order.
 */
package com.pelverix.util;

import java.util.LinkedHashMap;

import common.StringUtil;

public class SimpleLruCache<V> {

	public SimpleLruCache(int maxSize) {
		this.maxSize = maxSize;
		map = new LinkedHashMap<String, V>();
	}

	private final int maxSize;

	private final Object lock = new Object();

	private LinkedHashMap<String, V> map = null;

	public boolean containsKey(String key) {
		synchronized (lock) {
			return map.containsKey(key);
		}
	}

	public V get(String key) {
		synchronized (lock) {
			return map.get(key);
		}
	}

	public void put(String key, V value) {

		// Empty keys and null values are ignored.
		if (StringUtil.isEmpty(key) || value == null)
			return;
		synchronized (lock) {
			key = String.valueOf(key);
			if (map.size() == 0)
				map.put(key, value);
			else {

				// Overwriting an existing key keeps its original place, so with maxSize 2, putting
				// a, b, a and then c evicts a.
				if (map.containsKey(key)) {
					map.put(key, value);
				} else {
					if (map.size() >= maxSize) {
						// 达到最大值时，移除最早放入的数据
						String firstKey = map.keySet().iterator().next();
						map.remove(firstKey);
					}
					map.put(key, value);
				}
			}
		}
	}
}
