package com.pelverix.android;

/**
 * Forwards the server reply to parseScreenshotFlag, which may start a capture.
 */
final class FlagCheckListener extends ApiCallback {

	final ScreenshotManager manager;
	FlagCheckListener(ScreenshotManager manager) {

		this.manager = manager;
	}
	@Override
	public final void onSuccess(String callResponse) {

		final Boolean success = manager.parseScreenshotFlag(callResponse);
		if (success) {

			NpLog.debug("Check if should take screenshot - success");
		}else {

			NpLog.debug("Check if should take screenshot - success, failed to parse the response");
		}
	}
	@Override
	public final void onFailure(Throwable error, ErrorType errorType) {

		// On failure the flag stays as it was, false unless set earlier.
		NpLog.error("Couldn't check if should take screenshot, error is: " + error.getMessage());
	}
}
