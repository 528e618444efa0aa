/*
 * Sends the screen-test upload: once its fields and screenshot stream are merged, it posts them to
 * the stored URL and passes the request handle to the ApiCallback on the callback executor.
 */
package com.pelverix.android;


/**
 * @brief A callback to send a request given an HTTP request object and a path
 *
 */
final class ScreenTestCallback implements WebServiceClient.RequestReadyCallback {
	final WebServiceClient owner;	
	
	private final String url;
	private final ApiCallback callback;

	ScreenTestCallback(WebServiceClient owner,
			String url,
			ApiCallback callback) {
		this.owner = owner;
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void onRequestReady(com.loopj.android.http.RequestParams request) {

		NpLog.info("NPWebServiceProvider - sending request to url: " + this.url);
		// The previous http.keepAlive value, "true" when unset, is handed to ResponseHandler;
		// keep-alive is then turned off process-wide before the post.
		String oldKeepAlive = System.getProperty("http.keepAlive", "true");
		System.setProperty("http.keepAlive", "false");
		com.loopj.android.http.RequestHandle httpRequest = this.owner.httpClient.post(this.owner.context, this.url, request, new ResponseHandler(this.owner, this.callback, oldKeepAlive));					
		RequestHandle handle = new RequestHandle(httpRequest);
		
		TaskExecutor.execute(new ResultCallbackTask(this.owner, this.callback, handle),
							TaskExecutor.callbackExecutor);
	}
}
