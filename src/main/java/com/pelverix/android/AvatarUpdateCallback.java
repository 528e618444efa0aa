/*
 * Handles the result of the set-avatar request sent from the dialog's confirm button. On success
 * it stores the chosen url in the loaded profile and clears the cached url in preferences. It then
 * clears the pending handle, dispatches analytics, notifies the listener and dismisses. On failure
 * it clears the handle, re-enables the controls, reports the failure and also dismisses.
 */
package com.pelverix.android;

final class AvatarUpdateCallback extends ApiCallback {

    final ChangeAvatarDialogFragment dialog;
	/**
	 * The url of the AvatarItem the user confirmed, kept so the profile can be updated without
	 * parsing the response.
	 */
	private final String avatarUrl;    
    
    AvatarUpdateCallback(final ChangeAvatarDialogFragment dialog, final String avatarUrl) {
    	this.dialog = dialog;
    	this.avatarUrl = avatarUrl;
    }
    
	@Override
	public final void onRequestStarted(RequestHandle token) {
		this.dialog.pendingRequest = token;
	}

	@Override
	public final void onSuccess(String response) {
        NpLog.debug("Updated avatar successfully");

        // Updating the session
        ProfileManager session = ProfileManager.getInstance();
        // With no session or no profile the update is skipped, but the listener is still notified
        // and the dialog dismissed.
        if (session != null) {
            UserProfile userSession = session.getProfile();
            if (userSession != null) {

                // Resetting the cached avatar url
                session.preferences.setAvatarUrl(null);

                userSession.setAvatarUrl(avatarUrl);
            }
        }

        // This is no longer needed
        dialog.pendingRequest = null;

        // Notifying the listener
        AnalyticsManager.dispatch("NPA_CHANGE_AVATAR_DIALOG_AVATAR_CHANGED");
		if (dialog.listener != null) {
            dialog.listener.onAvatarChanged();
        }

        // Dismissing the dialog
        dialog.dismiss();
	}

	@Override
	public final void onFailure(Throwable throwable, ErrorType errorType) {
		NpLog.error("Failed while updating avatar with error " + throwable);		
		
		this.dialog.pendingRequest = null;
		this.dialog.hideLoading();
		
		if (this.dialog.listener != null) {
			this.dialog.listener.onAvatarChangeFailed();
		}
		
		this.dialog.dismiss();
	}
}
