/*
 * Runs the action chosen from the results settings popup, keyed by item id. Name and avatar
 * changes open dialogs guarded by the fragment's dialogShowing flag, which the fragment's dialog
 * callbacks clear. Forfeit takes the same path as archive, with its own event. Id 5 reads the item
 * at the selected index of the shared actions list as a tracking item and opens its URL in a web
 * dialog.
 */
package com.pelverix.android;

import java.util.List;

final class FriendsResultsMenuListener implements PopupMenu.ActionSelectListener {

    final TournamentResultsFriendsFragment owner;
    /**
     * The same list handed to the popup, so a selected index maps to the item built for it.
     */
    private final List actions;

    FriendsResultsMenuListener(final TournamentResultsFriendsFragment owner, final List actions) {
        this.owner = owner;
        this.actions = actions;
    }

    @Override
    public final void onMenuItemSelected(int index, int id) {
        if (id == 1) {
            // The flag stops a second tap from stacking another dialog before the first one
            // reports back.
            if (!this.owner.dialogShowing) {
                this.owner.dialogShowing = true;
                final ChangeNameDialogFragment changeNameDialogFragment = new ChangeNameDialogFragment();
                changeNameDialogFragment.setListener(this.owner);
                changeNameDialogFragment.show(this.owner.getFragmentManager(), "NPChangeNameDialogFragment");
            }
        } else if (id == 2) {
            if (!this.owner.dialogShowing) {
                this.owner.dialogShowing = true;
                final ChangeAvatarDialogFragment changeAvatarDialogFragment = new ChangeAvatarDialogFragment();
                changeAvatarDialogFragment.setListener(this.owner);
                changeAvatarDialogFragment.show(this.owner.getFragmentManager(), "NPUIChangeAvatarDialogFragment");
            }
        } else if (id == 4) {
            BundleUtils.reportToSupport(Nextpeer.getInstance().getContext());
        } else if (id == 3) {
            if (this.owner.callback != null) {
                AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_FRIENDS_FORFEIT");
                this.owner.callback.onArchive(this.owner.match);
                this.owner.unregisterSessionListener();
            }
        } else if (id == 5) {
            final TrackActionItem item = (TrackActionItem) this.actions.get(index);
            AnalyticsManager.dispatch(item.eventName);
            new WebDialog.SimpleWebDialogBuilder(owner.getActivity(), item.url).show(new DialogCreatedListener(this));
        }
    }
}
