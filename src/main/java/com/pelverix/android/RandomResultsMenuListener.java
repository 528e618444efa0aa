/*
 * Handles a pick in the overflow menu of the random results screen, branching on the item id set
 * by RandomResultsSettingsClickListener. The picks open the name or avatar dialog, report to
 * support, start play with friends through attachSession, or open a profile-defined link in a
 * WebDialog. The items list is the same one handed to the PopupMenu, so the clicked position
 * indexes it directly.
 */
package com.pelverix.android;

import java.util.List;

final class RandomResultsMenuListener implements PopupMenu.ActionSelectListener {

	final TournamentResultsRandomFragment owner;
	private final List items;
	
	RandomResultsMenuListener(final TournamentResultsRandomFragment owner, final List items) {
		this.owner = owner;
		this.items = items;
	}
	
	@Override
	public void onMenuItemSelected(final int position, final int id) {
		if (id == 1) {
			owner.showChangeNameDialog();
		} else if (id == 2) {
			// Uses the same guard as showChangeNameDialog, so the avatar dialog never opens over
			// another dialog; onAvatarChanged, onAvatarChangeFailed and onAvatarChangeCancelled
			// clear it.
			if (!owner.isDialogOpen) {
				owner.isDialogOpen = true;
				final ChangeAvatarDialogFragment newFragment = new ChangeAvatarDialogFragment();
				newFragment.setListener(owner);
				newFragment.show(owner.getFragmentManager(), "NPUIChangeAvatarDialogFragment");
			}
		} else if (id == 4) {
			BundleUtils.reportToSupport(Nextpeer.getInstance().getContext());
		} else if (id == 3) {
			AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_RANDOM_ACTION_PLAY_WITH_FRIENDS");
			owner.attachSession();
		} else if (id == 5) {
			// The item's url is passed to the web dialog, and its eventName is dispatched as the
			// analytics event.
			final TrackActionItem item = (TrackActionItem) items.get(position);
			AnalyticsManager.dispatch(item.eventName);
			final WebDialog.SimpleWebDialogBuilder builder = new WebDialog.SimpleWebDialogBuilder(owner.getActivity(), item.url);
			builder.show(new DialogReadyListener(this));
		}
	}
}
