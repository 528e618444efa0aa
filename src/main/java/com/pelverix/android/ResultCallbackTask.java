/*
 * Delivers onRequestStarted with the new request handle; it is queued on the callback executor
 * right after the post is issued, so callers can later cancel the request.
 */
package com.pelverix.android;

import java.util.concurrent.Callable;

final class ResultCallbackTask implements Callable<Object> {
	final WebServiceClient owner;	

	private final ApiCallback callback;
	private final RequestHandle result;

	ResultCallbackTask(WebServiceClient owner, ApiCallback callback, RequestHandle result) {
		this.owner = owner;
		this.callback = callback;
		this.result = result;
	}

	@Override
	public Object call() {
		this.callback.onRequestStarted(this.result);
		return null;
	}
}
