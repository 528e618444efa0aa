/*
 * Stand-in: the social sign-in SDK's request response. The local stand-in answers only "me" requests,
 * which fail when the session is not open.
 */
package com.pelverix.android.facebook;

public class Response {

	/** Why a request failed. */
	public static final class Error {
		private final String errorMessage;

		Error(final String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	private final Error error;

	Response(final Error error) {
		this.error = error;
	}

	public final Error getError() {
		return error;
	}
}
