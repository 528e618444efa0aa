/*
 * Handles a tap on a friend row's add button in the active friends list. It checks the profile's
 * invite limit, then either shows a limit dialog or records the friend in the fragment's
 * selectedFriends map and swaps the add button for its paired invited button. The tapped view must
 * carry two tags set by the adapter: the friend entry and the paired button. Calling
 * updateCustomView afterwards lets the fragment show its start game button once the selection is
 * non-empty.
 */
package com.pelverix.android;

import android.view.View;

/**
 * Active friend add to invitation list callback.
 */
final class ActiveFriendAddClickListener implements View.OnClickListener {
    
    final FriendsInviteFragment.ActiveFriendsAdapter host;
    
    ActiveFriendAddClickListener(final FriendsInviteFragment.ActiveFriendsAdapter host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final View view) {
        
        // Make sure we are not passing the max limit allowed for players invites
        final int activeInvites = this.host.fragment.selectedFriends.size();
        // A missing profile, or a maxInvites of zero or less, means no limit is enforced.
        final int maxInvite = ProfileManager.getInstance().getProfile() != null ? ProfileManager.getInstance().getProfile().settings.maxInvites : 0;
        
        final boolean inviteAllowed;
        // Example: with maxInvites 3 and three friends already selected, 3 >= 3 blocks the add;
        // with two selected, the add proceeds and the count becomes 3.
        if (maxInvite > 0 && activeInvites >= maxInvite) {
            inviteAllowed = false;
            
            // Show invite reached limit
            final String description = this.host.fragment.getActivity().getString(R.string.np__invite_fb_friends_limit_passed__dialog_description, maxInvite);
            final ConfirmAlertDialogFragment dialog = ConfirmAlertDialogFragment.newInstance(R.drawable.np__ic_dialog_information, description);
            dialog.show(this.host.fragment.getFragmentManager(), "NPUIAlertDialogFragment");
            
        } else {
            inviteAllowed = true;
        }
        
        if (inviteAllowed == true) {
            
            // Add to the selected list
            final FriendsService.FriendEntry friend = (FriendsService.FriendEntry) view.getTag(R.id.np__invite_fb_friends_item_tag);
            // Keyed by friend id, so adding the same friend twice keeps a single entry.
            this.host.fragment.selectedFriends.put(friend.id, friend);
            
            // Hide / Show the appropriate buttons
            final View listButton = (View) view.getTag(R.id.np__invite_fb_friends_list_button_tag);
            view.setVisibility(View.GONE);
            listButton.setVisibility(View.VISIBLE);
            this.host.fragment.updateCustomView();
        }
        
    }
}
