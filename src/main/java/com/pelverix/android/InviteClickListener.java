/*
 * Handles the start game button by passing the currently selected friends to the fragment's invite
 * host. It then marks the fragment as CreatedMatch, so a later onResume reloads friends instead of
 * logging in again.
 */
package com.pelverix.android;

import android.view.View;

/**
 * Invite friends dialog invite callback.
 */
final class InviteClickListener implements View.OnClickListener {
    
    final FriendsInviteFragment host;
    
    InviteClickListener(final FriendsInviteFragment host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final View v) {
        
        // Make sure we have a host
        if (this.host.host != null) {
            // Dispatch event
            AnalyticsManager.dispatch("NPA_INVITE_FB_FRIENDS_TAPPED_INVITE_FRIENDS");
            
            host.host.onInviteFriends(this.host.selectedFriends.values());
            // With no host attached, the tap does nothing and the state is left unchanged.
            this.host.state = FriendsInviteFragment.FriendsState.CreatedMatch;
        }
    }
}
