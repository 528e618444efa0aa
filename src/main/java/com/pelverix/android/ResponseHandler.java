/*
 * Ends one web request and hands its outcome on. Both outcomes first restore the "http.keepAlive"
 * system property to the value given at construction, so each request must be built with the value
 * it has to put back. Parsed results and failures go through the owning WebServiceClient's
 * notifyResponse or notifyError, while reauthentication calls the callback directly.
 */
package com.pelverix.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Reads the web-service answer {"status":N,"data":{...}} and reports it to the callback: status 0
 * hands the data object on as a string, STATUS_REAUTHENTICATE asks the user to sign in again,
 * STATUS_MISMATCHED_BUNDLE fails with MismatchedBundleIdentifier, anything else fails.
 */
final class ResponseHandler extends TextHttpResponseHandler {
	static final int STATUS_OK = 0;
	static final int STATUS_REAUTHENTICATE = 2;
	static final int STATUS_MISMATCHED_BUNDLE = 3;

	private final WebServiceClient owner;
	private final ApiCallback callback;
	private final String oldKeepAlive;

	ResponseHandler(WebServiceClient owner, ApiCallback callback, String oldKeepAlive) {
		this.owner = owner;
		this.callback = callback;
		this.oldKeepAlive = oldKeepAlive;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		// The property is restored before parsing, so a parse error that returns early still
		// resets it.
		System.setProperty("http.keepAlive", this.oldKeepAlive);
		final int status;
		final JsonElement data;
		try {
			// A body that is not JSON or not an object, or whose "status" is missing or not a
			// number, throws here and is reported as a General error.
			final JsonObject root = JsonParser.parseString(responseString).getAsJsonObject();
			status = root.get("status").getAsInt();
			data = root.get("data");
		} catch (Exception e) {
			this.owner.notifyError(this.callback, e, ApiCallback.ErrorType.General);
			return;
		}
		if (status == STATUS_OK) {
			// A missing or JSON-null "data" becomes "{}", e.g. {"status":0} hands "{}" to the
			// callback.
			this.owner.notifyResponse(this.callback, data != null && !data.isJsonNull() ? data.toString() : "{}");
		} else if (status == STATUS_REAUTHENTICATE) {
			this.callback.onReauthenticate();
		} else if (status == STATUS_MISMATCHED_BUNDLE) {
			this.owner.notifyError(this.callback, new Exception("Mismatched package name for the game key"), ApiCallback.ErrorType.MismatchedBundleIdentifier);
		} else {
			this.owner.notifyError(this.callback, new Exception("Request failed with status " + status), ApiCallback.ErrorType.General);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		System.setProperty("http.keepAlive", this.oldKeepAlive);
		// With no throwable, one is made from the HTTP code, e.g. "HTTP 500".
		this.owner.notifyError(this.callback, throwable != null ? throwable : new Exception("HTTP " + statusCode), ApiCallback.ErrorType.General);
	}
}
