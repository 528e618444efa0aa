package com.pelverix.android;

import java.util.ArrayList;

/**
 * The listeners of one source, safe to change from several threads. A broadcast
 * (beginBroadcast, getBroadcastItem, finishBroadcast) walks a copy taken when it begins, so
 * listeners may add or remove themselves meanwhile, and a listener may start another broadcast
 * on the same thread. A broadcast that reaches no listener keeps no copy, so it need not be
 * finished.
 */
final class ListenerList<T> {

	private final ArrayList<T> items = new ArrayList<T>();

	/** The copies of the broadcasts running on each thread, innermost last. */
	private final ThreadLocal<ArrayList<Object[]>> broadcasts = new ThreadLocal<ArrayList<Object[]>>() {
		@Override
		protected ArrayList<Object[]> initialValue() {
			return new ArrayList<Object[]>();
		}
	};

	final synchronized void add(T listener) {
		this.items.add(listener);
	}

	final synchronized void remove(T listener) {
		this.items.remove(listener);
	}

	final synchronized T get(int index) {
		return this.items.get(index);
	}

	final synchronized int size() {
		return this.items.size();
	}

	final synchronized void clear() {
		this.items.clear();
	}

	/** Starts a broadcast and returns the number of listeners it reaches. */
	final int beginBroadcast() {
		Object[] copy;
		synchronized (this) {
			copy = this.items.toArray();
		}
		if (copy.length > 0) {
			this.broadcasts.get().add(copy);
		}
		return copy.length;
	}

	@SuppressWarnings("unchecked")
	final T getBroadcastItem(int index) {
		ArrayList<Object[]> running = this.broadcasts.get();
		return (T) running.get(running.size() - 1)[index];
	}

	final void finishBroadcast() {
		ArrayList<Object[]> running = this.broadcasts.get();
		if (!running.isEmpty()) {
			running.remove(running.size() - 1);
		}
	}
}
