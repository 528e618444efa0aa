package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * @brief A task to run on the callback executor to invoke the callback's onSuccess event
 *
 */
final class SuccessCallbackTask implements Callable<Object> {
	/**
	 * Queued by notifySuccess onto the callback executor.
	 */
	final WebServiceClient owner;	

	private final ApiCallback callback;

	SuccessCallbackTask(WebServiceClient owner, ApiCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public Object call() {
		this.callback.onSuccess();
		return null;
	}
}
