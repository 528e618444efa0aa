/*
 * Handles taps on the play-random button: it logs an analytics event, then tells the home
 * fragment's listener, and does nothing further when no listener is attached.
 */
package com.pelverix.android;

import android.view.View;

final class PlayRandomClickListener implements View.OnClickListener {
    
    final HomeFragment homeFragment;

    PlayRandomClickListener(HomeFragment homeFragment) {

        this.homeFragment = homeFragment;
    }

    @Override
    public void onClick(View v) {

        AnalyticsManager.dispatch("NPA_HOME_TAPPED_PLAY_RANDOM");
        if (homeFragment.homeListener != null) {
            homeFragment.homeListener.onPlayRandomClicked();
        }

    }
}
