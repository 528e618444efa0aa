package com.pelverix.android;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/*package*/ final class RandomResultsSettingsClickListener implements View.OnClickListener {

	final TournamentResultsRandomFragment owner;
	
	RandomResultsSettingsClickListener(final TournamentResultsRandomFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		
		// If the menu wasn't already created
		if (owner.overflowMenu == null) {

			// Action list items
			final List<ListItem> items = new ArrayList<ListItem>();
			// RandomResultsMenuListener branches on these ids: 1 name, 2 avatar, 3 play with friends, 4
			// report to support.
			items.add(new ListItem(1, owner.getString(R.string.np__menu_action_change_name), owner.getResources().getDrawable(R.drawable.np__ic_dialog_change_name)));
			items.add(new ListItem(2, owner.getString(R.string.np__menu_action_change_avatar), owner.getResources().getDrawable(R.drawable.np__ic_dialog_change_avatar)));
			// Offer playing with friends when not on a Facebook account
			if (!TransientStore.isFacebookAccount() && Nextpeer.getInstance().isPushAvailable()) {
				items.add(new ListItem(3, owner.getString(R.string.np__tournament_results_random_menu_action_play_with_friends),
						owner.getResources().getDrawable(R.drawable.np__ic_play_with_fb_friends_accept)));
			}

			items.add(new ListItem(4, owner.getString(R.string.np__menu_action_report_to_support), owner.getResources().getDrawable(
					R.drawable.np__ic_dialog_report_to_support)));
			// Extras
			final UserProfile profile = ProfileManager.getInstance().getProfile();
			if (profile != null) {
				for (final UserProfile.PeerSection.PeerEntry entry : profile.peerSection.getEntries()) {
					// Append the item when its position exceeds the current size
					final int position = entry.getPosition() - 1;
					final TrackActionItem item = new TrackActionItem(entry.getTitle(), owner.getResources().getDrawable(R.drawable.np__ic_transparent_overflow), entry.getUrl(), entry.getEventName());
					if (position > items.size()) {
						items.add(item);
					} else {
						items.add(position, item);
					}
				}
			}

			// Create the menu
			final PopupMenu menu = new PopupMenu(Nextpeer.getInstance().getContext());
			menu.addItems(items);
			// The listener gets the same list, so a selected position indexes these items in menu
			// order.
			menu.setListener(new RandomResultsMenuListener(owner, items));
			owner.overflowMenu = menu;
		} else {
			owner.overflowMenu.dismiss();
		}
		
		owner.overflowMenu.show(v);
	}
}
