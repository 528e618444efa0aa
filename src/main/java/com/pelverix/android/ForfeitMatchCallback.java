/*
 * Handles the reply to a forfeit request, which RootFragmentHost.onArchive sends instead of an
 * archive when the match status is open. Both outcomes dismiss the loading dialog and clear
 * matchActionRequest, so a later archive or forfeit has nothing to cancel. On success the match is
 * dropped from the cached profile before the whole back stack is unwound to login.
 */
package com.pelverix.android;

final class ForfeitMatchCallback extends ApiCallback {
    final RootFragmentHost owner;
    
    private final int matchId;

    ForfeitMatchCallback(RootFragmentHost rootFragmentHost, int matchId) {
        owner = rootFragmentHost;
        this.matchId = matchId;
    }

    @Override
    public final void onRequestStarted(RequestHandle request) {
        // This shares the host's single matchActionRequest field with ArchiveMatchCallback, and
        // onArchive cancels whatever it holds first.
        owner.matchActionRequest = request;
    }
    
    @Override
    public final void onSuccess(String responseMessage) {
        NpLog.debug("Forfeit match successfully");

        if (owner.loadingDialog != null) {
            owner.loadingDialog.dismiss();
            owner.loadingDialog = null;
        }
        
        owner.matchActionRequest = null;
        
        final ProfileManager manager = ProfileManager.getInstance();
        if (manager != null) {
            final UserProfile profile = manager.getProfile();
            if (profile != null) {
                // The match is removed before the back stack is cleared, so screens loaded
                // afterward read a profile without it.
                profile.removeMatch(matchId);
            }
        }

        owner.clearBackStackToLogin();
    }

    @Override
    public final void onFailure(Throwable e, ErrorType errorType) {
        NpLog.error("Forfeit match failed with error: " + e);
        
        if (owner.loadingDialog != null) {
            owner.loadingDialog.dismiss();
            owner.loadingDialog = null;
        }
        
        owner.matchActionRequest = null;
    }
    
}
