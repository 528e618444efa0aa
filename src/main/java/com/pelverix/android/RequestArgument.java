package com.pelverix.android;

/**
 * Holds a value for a task that reads it later, when the task runs.
 */
final class RequestArgument<T> {

	private final T value;

	RequestArgument(T value) {
		this.value = value;
	}

	final T get() {
		return this.value;
	}
}
