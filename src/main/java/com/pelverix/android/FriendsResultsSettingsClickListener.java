/*
 * Shows the results settings popup, building it on the first tap and caching it in the fragment's
 * actionMenu. The item list is fixed at build time. Name and avatar need a match, and forfeit also
 * needs an open match with time left. Report to support is always present. Profile tracking
 * entries are inserted at their 1-based positions. Later taps dismiss and re-show the same cached
 * menu.
 */
package com.pelverix.android;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class FriendsResultsSettingsClickListener implements View.OnClickListener {

    final TournamentResultsFriendsFragment owner;

    FriendsResultsSettingsClickListener(TournamentResultsFriendsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (this.owner.actionMenu == null) {
            final List actions = new ArrayList();

            // Adding actions
            if (this.owner.match != null) {
                // Ids 1 to 4 are matched in FriendsResultsMenuListener, and tracking items are handled
                // there under id 5.
                final ListItem changeNameMenuItem = new ListItem(1, this.owner.getString(R.string.np__menu_action_change_name), this.owner.getResources().getDrawable(R.drawable.np__ic_dialog_change_name));
                actions.add(changeNameMenuItem);
                final ListItem changeAvatarMenuItem = new ListItem(2, this.owner.getString(R.string.np__menu_action_change_avatar), this.owner.getResources().getDrawable(R.drawable.np__ic_dialog_change_avatar));
                actions.add(changeAvatarMenuItem);
            }
            if (this.owner.match != null && this.owner.isActive && this.owner.secondsLeft > 0) {
                final ListItem forfeitMenuItem = new ListItem(3, this.owner.getString(R.string.np__tournament_results_friends_menu_action_forfeit), this.owner.getResources().getDrawable(R.drawable.np__ic_play_with_fb_friends_cancel));
                actions.add(forfeitMenuItem);
            }
            final ListItem reportToSupport = new ListItem(4, this.owner.getString(R.string.np__menu_action_report_to_support), this.owner.getResources().getDrawable(R.drawable.np__ic_dialog_report_to_support));
            actions.add(reportToSupport);

            // Adding tracking actions
            final UserProfile session = ProfileManager.getInstance().getProfile();
            if (session != null) {
                final List<UserProfile.PeerSection.PeerEntry> peers = session.peerSection.getEntries();
                for (UserProfile.PeerSection.PeerEntry peer : peers) {
                    // Positions are 1-based. A peer at position 2 goes to index 1, between change
                    // name and change avatar when both exist. A position past the end, or exactly
                    // one past it, is appended. Each insert shifts later items, so entries are
                    // placed in the order the profile returns them.
                    int position = peer.getPosition() - 1;
                    final TrackActionItem track = new TrackActionItem(peer.getTitle(), this.owner.getResources().getDrawable(R.drawable.np__ic_transparent_overflow), peer.getUrl(), peer.getEventName());
                    // inserting the item in the right position
                    if (position > actions.size()) {
                        actions.add(track);
                    } else {
                        actions.add(position, track);
                    }
                }
            }

            // Create the menu object
            final PopupMenu popupMenu = new PopupMenu(Nextpeer.getInstance().getContext());
            popupMenu.addItems(actions);
            popupMenu.setListener(new FriendsResultsMenuListener(this.owner, actions));
            this.owner.actionMenu = popupMenu;
        } else {
            // The cached menu is dismissed before being shown again at the tapped view.
            this.owner.actionMenu.dismiss();
        }

        // Display menu
        this.owner.actionMenu.show(view);
    }
}
