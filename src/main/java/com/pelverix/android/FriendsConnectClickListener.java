/*
 * Handles a click by putting the fragment back into its connecting state, with the progress bar
 * shown, the play-now button hidden and a connecting title, and then asks the fragment's room
 * manager for the match status.
 */
package com.pelverix.android;

import android.view.View;

final class FriendsConnectClickListener implements View.OnClickListener {

    final FriendsLoadingFragment fragment;

    FriendsConnectClickListener(FriendsLoadingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Show the loading text/hide the play now button.
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.playNowButton.setVisibility(View.GONE);

        // Update the loading title text.
        String title = fragment.getFormattedString(R.string.np__tournament_loading_friends_loading_bar_title_connecting);
        fragment.loadingTitle.setText(title);

        fragment.roomManager.requestMatchStatus();
    }
}
