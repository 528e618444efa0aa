package com.pelverix.android;

/**
 * Forwards web dialog events to the fragment's delegate. It reads owner.listener at call time, so
 * a detached delegate is simply skipped.
 */
final class CustomizeDialogListener extends WebDialog.WebDialogListener {
    final UserCustomizeFragment owner;

    CustomizeDialogListener(final UserCustomizeFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onComplete() {
        // Notify
        if (null != owner.listener) {
            owner.listener.onCustomizeCompleted();
        }
    }

    /**
     * The error is logged and then reported to the delegate as a completion, the same as
     * onComplete.
     */
    @Override
    public final void onError(final Throwable error) {
        NpLog.error("Failed to customize the user with the following error :" + error);

        // Notify
        if (null != owner.listener) {
            owner.listener.onCustomizeCompleted();
        }
    }

    /**
     * WebDialog calls this when a page finishes loading, not when the dialog closes.
     */
    @Override
    public final void onPageLoaded() {
        // Update our last logged in state
        final UserProfile profile = ProfileManager.getInstance().getProfile();
        if (null != profile) {
            ProfileManager.getInstance().notifyProfileFetched();
        }
        // Stores the screen location this fragment was opened with.
        LocalUserPrefs.setLastUserState(owner.displayLevel);
    }
}
