package com.pelverix.android;

/**
 * A started web request, handed to the callback so that the request can be cancelled.
 */
final class RequestHandle {
	private final com.loopj.android.http.RequestHandle httpRequest;

	RequestHandle(com.loopj.android.http.RequestHandle httpRequest) {
		this.httpRequest = httpRequest;
	}

	final com.loopj.android.http.RequestHandle getHttpRequest() {
		return this.httpRequest;
	}
}
