package com.pelverix.android;

/**
 * Only logs the upload outcome. Failures are not retried and do not change the screenshot flags.
 */
final class SendListener extends ApiCallback {

	final ScreenshotManager manager;
	SendListener(ScreenshotManager manager) {

		this.manager = manager;
	}
	
	@Override
	public final void onRequestStarted(RequestHandle handle) {

		NpLog.debug("sendScreenshotToServer - start");
	}
	@Override
	public final void onSuccess(String body) {

		NpLog.debug("sendScreenshotToServer - success");
	}
	@Override
	public final void onFailure(Throwable error, ErrorType errorType) {

		NpLog.error("sendScreenshotToServer - failure, " + error.getMessage());
	}
}
