/*
 * Result handler for the dashboard-launch report: success is ignored, and a failure is only
 * written to the error log, so neither outcome reaches the UI.
 */
package com.pelverix.android;

final class LaunchDashboardCallback extends ApiCallback {

	final private LaunchDashboardReporter reporter;

	LaunchDashboardCallback(LaunchDashboardReporter reporter) {
		
		this.reporter = reporter;
	}
	
	@Override
	public void onSuccess(String response) {
	}
	
	@Override
	public void onFailure(Throwable error, ErrorType errorType) {
		
		NpLog.error("Failed to report on launch dashboard, error is: " + error);
	}
}
