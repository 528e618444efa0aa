package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * @brief A task to run on the callback executor to invoke the callback's onSuccess event with a string
 * server response
 *
 */
final class StringCallbackTask implements Callable<Object> {
	/**
	 * Queued by notifyResponse onto the callback executor.
	 */
	final WebServiceClient owner;	
	private final ApiCallback callback;
	private final String message;

	StringCallbackTask(WebServiceClient owner, ApiCallback callback, String message) {
		this.owner = owner;
		this.callback = callback;
		this.message = message;
	}

	@Override
	public Object call() {
		this.callback.onSuccess(this.message);
		return null;
	}
}
