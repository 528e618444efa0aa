/*
 * Stand-in: the image-loading library's memory cache. It keeps the most recently used bitmaps by key,
 * at most the number given to the constructor.
 */
package com.image.loader;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MemoryCache {

	private final LinkedHashMap<String, Bitmap> entries;

	public MemoryCache(final int maxEntries) {
		// access order: the eldest entry is the least recently used one
		this.entries = new LinkedHashMap<String, Bitmap>(maxEntries + 1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, Bitmap> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized Object get(final String key) {
		return this.entries.get(key);
	}

	public synchronized void put(final String key, final Bitmap bitmap) {
		this.entries.put(key, bitmap);
	}

	public synchronized void remove(final String key) {
		this.entries.remove(key);
	}
}
