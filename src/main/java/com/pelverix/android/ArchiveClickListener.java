/*
 * Handles a tap on the past-match archive button. It acts only when the fragment holds a callback:
 * it logs the event, hands the match to onArchive and unregisters the session listener.
 */
package com.pelverix.android;

import android.view.View;

final class ArchiveClickListener implements View.OnClickListener {

    final TournamentResultsFriendsFragment owner;

    ArchiveClickListener(TournamentResultsFriendsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (this.owner.callback != null) {
            AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_FRIENDS_ARCHIVE");
            this.owner.callback.onArchive(this.owner.match);
            this.owner.unregisterSessionListener();
        }
    }
}
