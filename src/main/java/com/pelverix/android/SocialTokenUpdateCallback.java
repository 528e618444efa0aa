/*
 * Receives the result of AccountManager.updateSocialToken and only logs it. Neither outcome
 * changes account state or notifies listeners.
 */
package com.pelverix.android;

final class SocialTokenUpdateCallback extends ApiCallback {
	final AccountManager owner;
	
	SocialTokenUpdateCallback(final AccountManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onSuccess(final String result) {
		NpLog.debug("Renewed social token has been updated successfully");
	}
	
	@Override
	public final void onFailure(final Throwable error, final ErrorType errorType) {
		NpLog.error("Failed to update social token, error: " + error);
	}
}
