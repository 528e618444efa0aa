/*
 * Handles the result of the name update sent from ChangeNameDialogFragment's confirm button.
 * onRequestStarted stores the handle so the dialog's cancel button can cancel it. Success writes
 * the new name into the loaded profile, clears the cached name, then notifies and dismisses.
 * Failure keeps the dialog open: it re-enables the field and the confirm button and shows the
 * connection error, so the user can retry.
 */
package com.pelverix.android;

import android.view.View;

final class NameUpdateCallback extends ApiCallback {

    final ChangeNameDialogFragment dialog;
    /**
     * The trimmed name that was sent. It is stored in the profile on success.
     */
    private final String name;
    
    NameUpdateCallback(final ChangeNameDialogFragment dialog, final String name) {
    	this.dialog = dialog;
    	this.name = name;
    }
    
	@Override
	public final void onRequestStarted(RequestHandle token) {
		dialog.pendingRequest = token;		
	}

	@Override
	public final void onSuccess(String response) {
        // Updating the session
        ProfileManager session = ProfileManager.getInstance();
        // With no session or profile only the stored name is skipped. Notification and dismiss
        // still happen.
        if (session != null) {
            UserProfile userSession = session.getProfile();
            if (userSession != null) {
                // Resetting the cached name
                session.preferences.setName(null);
                
                userSession.setName(name);
            }
        }

    	// This is no longer needed
    	dialog.pendingRequest = null;
    	
    	// Notifying the listener
    	AnalyticsManager.dispatch("NPA_CHANGE_NAME_DIALOG_NAME_CHANGED");
    	if (dialog.listener != null) {
    		dialog.listener.onNameChanged();
    	}
    	
    	// Dismissing the dialog
    	dialog.dismiss();
	}

	@Override
	public final void onFailure(Throwable throwable, ErrorType errorType) {
		// Updating the fields
		dialog.progressBar.setVisibility(View.INVISIBLE);
		dialog.nameField.setEnabled(true);
		dialog.confirmButton.setEnabled(true);
		// connectionError was loaded in the dialog's onCreate. It is shown inline on the field
		// instead of closing the dialog.
		dialog.nameField.setError(dialog.connectionError);
		// Cleared so that a later cancel click does not try to cancel a finished request.
		dialog.pendingRequest = null;
		
		if (dialog.listener != null) {
			dialog.listener.onNameChangeFailed();
		}
	}
}
