package com.pelverix.android;

/**
 * Callback of one web-service request. WebServiceClient reports each event on its callback
 * executor: first onRequestStarted with the handle that cancelRequest accepts, then one outcome.
 */
abstract class ApiCallback {
	/**
	 * The kinds of failure a request reports.
	 */
	public enum ErrorType {
		General,
		MismatchedBundleIdentifier
	}

	public void onRequestStarted(RequestHandle handle) {
	}

	public void onSuccess() {
	}

	public void onSuccess(String response) {
	}

	public void onFailure(Throwable error, ErrorType errorType) {
	}

	/**
	 * The server asks the user to sign in again. Callbacks that do not handle it fail.
	 */
	public void onReauthenticate() {
		onFailure(new Exception("The session is no longer valid"), ErrorType.General);
	}
}
