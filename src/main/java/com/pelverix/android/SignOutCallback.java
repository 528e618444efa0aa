/*
 * Tracks the sign-out request for HomeFragment, storing the handle when the request starts so
 * detach can cancel it. Success and failure end the same way: the progress is dismissed, the
 * handle cleared and the listener told the user signed out. A failure also logs the error.
 */
package com.pelverix.android;

final class SignOutCallback extends ApiCallback {
    
    final HomeFragment homeFragment;

    SignOutCallback(HomeFragment homeFragment) {

        this.homeFragment = homeFragment;
    }

    @Override
    public void onRequestStarted(RequestHandle session) {

        homeFragment.signOutRequest = session;
    }

    @Override
    public void onSuccess(String response) {

        NpLog.debug("Signout request successful");
        homeFragment.dismissProgress();
        homeFragment.signOutRequest = null;

        if (homeFragment.homeListener != null) {
            homeFragment.homeListener.onSignedOut();
        }
    }

    @Override
    public void onFailure(Throwable error, ErrorType errorType) {

        NpLog.error("Signout failed with error " + error);
        homeFragment.dismissProgress();
        homeFragment.signOutRequest = null;

        if (homeFragment.homeListener != null) {
            homeFragment.homeListener.onSignedOut();
        }
    }
}
