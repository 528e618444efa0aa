/*
 * Handles taps on the play-with-friends button, which HomeFragment wires up only when a login
 * activity exists.
 */
package com.pelverix.android;

import android.view.View;

final class PlayWithFriendsClickListener implements View.OnClickListener {
    
    final HomeFragment homeFragment;

    PlayWithFriendsClickListener(HomeFragment homeFragment) {

        this.homeFragment = homeFragment;
    }

    @Override
    public void onClick(View v) {

        // When push is unavailable, no analytics event is sent and the listener is not called; an
        // information dialog about the requirement is shown instead.
        if (Nextpeer.getInstance().isPushAvailable()) {
            
            AnalyticsManager.dispatch("NPA_HOME_TAPPED_PLAY_WITH_FRIENDS");
            if (homeFragment.homeListener != null) {
                homeFragment.homeListener.onPlayWithFriendsClicked();
            }
        } else {
            
            ConfirmAlertDialogFragment dialog = ConfirmAlertDialogFragment.newInstance(R.drawable.np__ic_dialog_information, 0, R.string.np__facebook_app_is_required_error_description);
            dialog.show(homeFragment.getFragmentManager(), "NPUIAlertDialogFragment");
        }
    }
}
