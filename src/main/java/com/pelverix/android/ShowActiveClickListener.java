/*
 * Switches the invite list back to active friends when the active filter button is tapped, logging
 * the filter event first; the fragment swaps the button states and the adapter.
 */
package com.pelverix.android;

import android.view.View;

/**
 * Active players filter callback.
 */
final class ShowActiveClickListener implements View.OnClickListener {
    
    final FriendsInviteFragment host;
    
    ShowActiveClickListener(final FriendsInviteFragment host) {
        this.host = host;
    }

    @Override
    public final void onClick(final View v) {
        AnalyticsManager.dispatch("NPA_INVITE_FB_FRIENDS_FILTER_ACTIVE_DISPLAY");
        this.host.showActiveFriends();
    }
}
