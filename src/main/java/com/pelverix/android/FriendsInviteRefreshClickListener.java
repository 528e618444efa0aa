package com.pelverix.android;

import android.view.View;

/**
 * Invite friends dialog refresh callback.
 */
final class FriendsInviteRefreshClickListener implements View.OnClickListener {
    
    final FriendsInviteFragment host;
    
    FriendsInviteRefreshClickListener(final FriendsInviteFragment host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final View view) {
        
        final FriendsService service = FriendsService.getInstance();
        
        // Make sure the friends service is available
        if (service == null) {
            NpLog.error("Could not fetch the friends list as the friends service is unavailable");
        } else {
            
            // Start the refresh status
            this.host.showProgress(this.host.getActivity().getString(R.string.np__invite_fb_friends_fetching_action_description));
            
            // Clear the selected friends and refresh the adapters
            host.selectedFriends.clear();
            host.activeAdapter.notifyDataSetChanged();
            host.allAdapter.notifyDataSetChanged();
            
            // Fetch the friends again as the user requested
            service.fetchFriends();
        }
    }
}
