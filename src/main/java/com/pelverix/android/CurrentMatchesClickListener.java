/*
 * Handles taps on the current-matches button: it logs an analytics event, then asks the home
 * fragment's listener to open current matches, but only if a listener is attached.
 */
package com.pelverix.android;

import android.view.View;

final class CurrentMatchesClickListener implements View.OnClickListener {
    
    final HomeFragment homeFragment;

    CurrentMatchesClickListener(HomeFragment homeFragment) {

        this.homeFragment = homeFragment;
    }

    @Override
    public void onClick(View v) {

        AnalyticsManager.dispatch("NPA_HOME_TAPPED_CURRENT_MATCHES");
        if (homeFragment.homeListener != null) {
            homeFragment.homeListener.onCurrentMatchesClicked();
        }
    }
}
