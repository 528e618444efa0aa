package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * @brief A task to run on the callback executor to invoke the callback's onFailure event
 *
 */
final class ErrorCallbackTask implements Callable<Object> {
	/**
	 * Queued by notifyError onto the callback executor.
	 */
	final WebServiceClient owner;	
	
	private final ApiCallback callback;
	private final Throwable error;
	private final ApiCallback.ErrorType errorType;

	ErrorCallbackTask(WebServiceClient owner, ApiCallback callback, Throwable error, ApiCallback.ErrorType errorType) {
		this.owner = owner;
		this.callback = callback;
		this.error = error;
		this.errorType = errorType;
	}

	@Override
	public Object call() {
		this.callback.onFailure(this.error, this.errorType);
		return null;
	}
}
