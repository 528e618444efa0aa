package com.pelverix.android;

/**
 * Listener to get notification when the custom dialog is available.
 *
 */
final class DialogCreatedListener implements WebDialog.WebDialogReadyListener {
    /**
     * Shows the web dialog as soon as the builder reports it ready.
     */
    final FriendsResultsMenuListener owner;

    DialogCreatedListener(final FriendsResultsMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDialogReady(WebDialog dialog) {
        dialog.show();
    }
}
