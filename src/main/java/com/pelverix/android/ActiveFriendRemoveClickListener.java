/*
 * Handles a tap on a friend row's invited button. It drops the friend from the fragment's
 * selectedFriends map by id and swaps back to the paired add button, mirroring the add listener
 * without any limit check. Removing an id that is not selected leaves the map unchanged.
 */
package com.pelverix.android;

import android.view.View;

/**
 * Active friend remove from invitation list callback.
 */
final class ActiveFriendRemoveClickListener implements View.OnClickListener {
    
    final FriendsInviteFragment.ActiveFriendsAdapter host;
    
    ActiveFriendRemoveClickListener(final FriendsInviteFragment.ActiveFriendsAdapter host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final View view) {
        
        // Remove from the selected list
        final FriendsService.FriendEntry friend = (FriendsService.FriendEntry) view.getTag(R.id.np__invite_fb_friends_item_tag);
        this.host.fragment.selectedFriends.remove(friend.id);
        
        // Hide / Show the appropriate buttons
        final View listButton = (View) view.getTag(R.id.np__invite_fb_friends_list_button_tag);
        view.setVisibility(View.GONE);
        listButton.setVisibility(View.VISIBLE);
        
        // Refreshes the custom view so the start game button goes away when the last friend is
        // removed.
        this.host.fragment.updateCustomView();
    }
}
