package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * @brief A task to run on the cancel executor to cancel an HTTP request
 *
 */
final class RequestCancelTask implements Callable<Object> {
	/**
	 * Runs on the cancel executor.
	 */
	final WebServiceClient owner;
	private final RequestHandle request;

	RequestCancelTask(WebServiceClient owner, RequestHandle request) {
		this.owner = owner;
		this.request = request;
	}

	@Override
	public Object call() {
		com.loopj.android.http.RequestHandle httpRequest = this.request.getHttpRequest();
		// A handle without an HTTP request is skipped. Otherwise the request is acted on only when
		// both checks report false.
		if (httpRequest != null &&
				httpRequest.isFinished() == false &&
				httpRequest.isCancelled() == false) {
			httpRequest.cancel(true);
		}
		return null;
	}
}
